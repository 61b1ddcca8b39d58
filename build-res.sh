#!/bin/bash
# Called by Maven (pom.xml, generate-sources) with the build folder: unpacks the AARs, compiles the
# app's resources together with every AAR's res with Debian's aapt into R.java and resources.ap_, puts the
# AARs' classes on the class path and writes Robolectric's test_config.properties.
set -e
shopt -s nullglob
target=$1
base=$(cd "$(dirname "$0")" && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/aar" "$target/classes" "$target/assets" "$target/test-classes/com/android/tools"
res=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=$target/aar/$(basename "$file" .aar)
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    if [ -d "$aar/res" ]; then
        # aapt v1 reads neither <id name="X"/> nor the API 31 attribute android:lStar.
        for f in "$aar"/res/values*/*.xml; do
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$f"
        done
        res+=(-S "$aar/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$target/classes"
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.welbebex
PROPS
