#!/usr/bin/env bash
# Links the app's resources and assets with Capacitor's and those of the AndroidX AARs that
# maven-dependency-plugin copied to target/aar, the way an Android build would:
# - each AAR's classes.jar and libs/*.jar are unpacked into target/classes;
# - aapt packs the manifest, resources and assets into target/resources.ap_ and writes the
#   libraries' R classes to target/generated-sources/r (the app keeps its own R.java);
# - Robolectric finds the linked app through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
base=$(pwd)
out=target
cap=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$out/aar-unpacked" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/assets" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt 1 does not know the <id name="x"/> form that newer AARs use.
    find "$dir/res" -name '*.xml' -path '*/values*' \
      -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done

cp -r src/main/assets/. "$cap/assets/." "$out/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$out/assets" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$packages"

# The app's R is the given src/main/java/com/fenvino/app/R.java; res/values/public.xml keeps its ids.
rm -f "$out/generated-sources/r/com/fenvino/app/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$out/resources.ap_
android_custom_package=com.fenvino.app
PROPS
