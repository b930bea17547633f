/*
 * Gives typed access to the views of the widget_next_appointment layout: four text views for date,
 * details, label and title, plus the LinearLayout root. inflate builds the layout and hands its
 * root to bind, and bind finds each text view by id. The binding is built only when all four are
 * present; otherwise bind throws a NullPointerException naming the first id, in the order date,
 * details, label, title, that was not found.
 */
package de.dortavo.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.dortavo.companion.R;

public final class WidgetNextAppointmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetDate;

  @NonNull
  public final TextView widgetDetails;

  @NonNull
  public final TextView widgetLabel;

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetTitle;

  private WidgetNextAppointmentBinding(@NonNull LinearLayout rootView, @NonNull TextView widgetDate,
      @NonNull TextView widgetDetails, @NonNull TextView widgetLabel,
      @NonNull LinearLayout widgetRoot, @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetDate = widgetDate;
    this.widgetDetails = widgetDetails;
    this.widgetLabel = widgetLabel;
    this.widgetRoot = widgetRoot;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetNextAppointmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetNextAppointmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself; parent only lends layout params, and it must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_next_appointment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetNextAppointmentBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id first, so breaking out of this block leaves id pointing at the
    // view that was not found.
    missingId: {
      id = R.id.widgetDate;
      TextView widgetDate = ViewBindings.findChildViewById(rootView, id);
      if (widgetDate == null) {
        break missingId;
      }

      id = R.id.widgetDetails;
      TextView widgetDetails = ViewBindings.findChildViewById(rootView, id);
      if (widgetDetails == null) {
        break missingId;
      }

      id = R.id.widgetLabel;
      TextView widgetLabel = ViewBindings.findChildViewById(rootView, id);
      if (widgetLabel == null) {
        break missingId;
      }

      // The root doubles as widgetRoot, so no lookup is made; a root that is not a LinearLayout
      // fails here with ClassCastException.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetTitle;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      return new WidgetNextAppointmentBinding((LinearLayout) rootView, widgetDate, widgetDetails,
          widgetLabel, widgetRoot, widgetTitle);
    }
    // Converts the id to its resource name so the exception text is readable rather than a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
