#!/bin/sh
# Usage: sh aapt.sh <target dir>. Unpacks the .aar files copied by maven-dependency-plugin, zips the engine page
# into the SurveyEngine.zip asset, then links app + aar resources with Debian's aapt: R.java for the app, the
# engine and every library package, a binary resource apk, and com/android/tools/test_config.properties for Robolectric.
set -e
T=$1; S=; P=com.lanrolor.surveyengine
for f in "$T"/aar*/*.aar; do d=${f%.aar}; mkdir -p "$d"; unzip -qo "$f" -d "$d" 2>/dev/null || (cd "$d" && jar xf "$f"); done
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/assets"
rm -f "$T/assets/SurveyEngine.zip"; (cd src/main/surveyengine && zip -qr "$T/assets/SurveyEngine.zip" .)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$P" -F "$T/resources.ap_" -A "$T/assets"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lanrolor.voxcomobile\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
