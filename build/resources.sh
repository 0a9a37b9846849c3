#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs were copied to target/aar: puts their classes on the
# classpath (target/classes), makes the library R classes (target/r) and the resource apk with the
# assets, and tells Robolectric where the apk and the manifest are.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/r $t/assets
mkdir -p $t/aar-x $t/r $t/assets $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 with the API-29 framework knows no android:lStar nor <id name=".."/>.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
cp $cap/assets/native-bridge.js $t/assets/
cp -r src/main/assets/. $t/assets/
# R for Capacitor's package and each AAR's; the app's own R.java is committed and not made again.
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $cap/res "${res[@]}" -A $t/assets -J $t/r -F $t/palshop.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/palshop.ap_" > $t/test-classes/com/android/tools/test_config.properties
