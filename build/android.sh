#!/usr/bin/env bash
# Android steps that Maven lacks, run by maven-antrun-plugin from the project's root:
#   main: unpacks the AARs' classes into target/classes and compiles src/main/res with the AARs'
#         resources by aapt into target/app.apk and target/generated-sources/r (library R classes);
#   test: unpacks the test-only AARs into target/test-classes and tells Robolectric where the apk is.
# Usage: build/android.sh main|test FRAMEWORK_RES_APK
set -euo pipefail
step=$1 framework=$2
t=$PWD/target

unpack_classes() { # AAR DEST: classes.jar and libs/*.jar, without their manifests
  local tmp jar
  tmp=$(mktemp -d)
  unzip -q -o "$1" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp" "$2/META-INF/MANIFEST.MF"
}

if [ "$step" = test ]; then
  mkdir -p "$t/test-classes/com/android/tools"
  for aar in "$t"/aar/test/*.aar; do
    [ -e "$t/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$t/test-classes"
  done
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/app.apk" "$PWD/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"
  exit 0
fi

mkdir -p "$t/classes"
res=() packages=()
for aar in "$t"/aar/main/*.aar; do
  dir=$t/aar/res/$(basename "$aar" .aar)
  unpack_classes "$aar" "$t/classes"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    # aapt1 knows no <id name=…/>: write it as an item of type id.
    { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g'
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

gen=$t/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$t/app.apk"
# The committed R classes stay the only copies.
rm -rf "$gen/de/dortavo/companion/R.java" "$gen/androidx/cardview"
