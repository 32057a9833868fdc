#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars: their classes join the class path
# (androidx.test ones the tests'), their resources join the app's in R, which Debian's aapt makes.
# Last it tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar-res
mkdir -p target/aar-res target/classes target/test-classes/com/android/tools target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar-res/$name
    unzip -q -o "$aar" -d "$dir"
    classes=target/classes
    case $name in androidx.test.*) classes=target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quadetro.yam.top10lite\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
