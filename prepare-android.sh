#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR dependencies (their classes into target/classes),
# links the app's and libraries' resources with aapt2 into target/resources.ap_ and R, and writes the
# config that points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res-zips" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-zips" "$T/classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"
libs=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res-zips/$name.zip"
        libs+=("$T/res-zips/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt2 compile --dir src/main/res -o "$T/res-zips/app.zip"
aapt2 link --auto-add-overlay -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    --java "$T/generated-sources/r" -o "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${libs[@]}" -R "$T/res-zips/app.zip"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.prideren.eespeechaac
PROPS
