/*
 * Wraps the views of the activity_main layout so callers reach them as typed fields instead of
 * repeated lookups. Callers either inflate the layout, which passes the new root on to bind, or
 * call bind on a root they already hold. bind looks up each required child by id, and the private
 * constructor runs only once every child is found. The root is a FrameLayout exposed twice,
 * through getRoot() and as rootContainer. If any child is not found, binding ends with a
 * NullPointerException that names that id.
 */
package de.dortavo.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.dortavo.companion.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final LinearLayout lockOverlay;

  @NonNull
  public final TextView offlineCacheText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final FrameLayout rootContainer;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button backButton,
      @NonNull LinearLayout errorView, @NonNull LinearLayout lockOverlay,
      @NonNull TextView offlineCacheText, @NonNull ProgressBar progressBar,
      @NonNull Button retryButton, @NonNull FrameLayout rootContainer, @NonNull WebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.errorView = errorView;
    this.lockOverlay = lockOverlay;
    this.offlineCacheText = offlineCacheText;
    this.progressBar = progressBar;
    this.retryButton = retryButton;
    this.rootContainer = rootContainer;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the root, while parent still supplies its
    // layout params; the root is added by hand below only when asked. parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that, after a break, it still holds the id of the child that
    // was not found; the labeled block avoids a chain of nested ifs.
    missingId: {
      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.errorView;
      LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.lockOverlay;
      LinearLayout lockOverlay = ViewBindings.findChildViewById(rootView, id);
      if (lockOverlay == null) {
        break missingId;
      }

      id = R.id.offlineCacheText;
      TextView offlineCacheText = ViewBindings.findChildViewById(rootView, id);
      if (offlineCacheText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.retryButton;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The root itself serves as rootContainer, so it needs no lookup; the cast throws
      // ClassCastException if the root is not a FrameLayout.
      FrameLayout rootContainer = (FrameLayout) rootView;

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, backButton, errorView, lockOverlay,
          offlineCacheText, progressBar, retryButton, rootContainer, webView);
    }
    // getResourceName turns the numeric id into its full package:type/name form, so the message
    // says which view was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
