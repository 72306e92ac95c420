#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes beside the compiled ones, runs Debian's aapt over the
# app's and the libraries' res/ (R for each package), and tells Robolectric where the manifest and resources are.
set -e
cd "$(dirname "$0")"
out=target/generated-sources/r; mkdir -p $out target/test-classes/com/android/tools target/classes
for a in target/aar-files/*.aar; do n=$(basename "$a" .aar); mkdir -p target/aar/$n; (cd target/aar/$n && unzip -qo "../../../$a"); done
for j in target/aar/*/classes.jar target/aar/*/libs/*.jar; do [ -f "$j" ] && (cd target/classes && unzip -qo "../../$j" -x 'META-INF/*'); done
S=""; P=""
for d in target/aar/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && S="$S -S $d/res" && [ -n "$pkg" ] && P="$P:$pkg"
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J $out -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=id.fenvibex.android.dreamquran
P
