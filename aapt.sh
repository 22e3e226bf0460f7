#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar, puts their classes on the class path and makes R and the resource apk with aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/x && mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for scope in main test; do
  into=$t/classes; [[ $scope == test ]] && into=$t/test-classes
  for aar in $t/aar/$scope/*/*.aar; do
    x=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    [[ -f $x/classes.jar ]] && unzip -qo "$x/classes.jar" -d "$into"
    if [[ $scope == main && -d $x/res ]]; then
      res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# Robolectric finds the resources and the manifest through this file
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
