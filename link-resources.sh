#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class path, links the app's,
# Capacitor's and the AARs' resources with aapt into a resource APK and R classes for every
# package but the app's, and tells Robolectric where they are.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=()
for file in aar/*.aar; do
  aar=${file%.aar}
  unzip -qo "$file" -d "$aar"
  unzip -qo "$aar/classes.jar" -d classes
  [ -d "$aar/res" ] || continue
  # aapt knows neither <id/> nor API 30's android:lStar.
  [ -f "$aar/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#; /"android:lStar"/d' "$aar"/res/values/values.xml
  res+=(-S "$aar/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml"))
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -S $cap/res "${res[@]}" -A ../src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.apk -J generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/../src/main/assets" "$PWD/resources.apk" \
  > test-classes/com/android/tools/test_config.properties
