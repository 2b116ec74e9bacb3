#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the androidx aars into the class folders, then makes
# the R classes and the resource apk with Debian's aapt and points Robolectric at them.
set -euo pipefail
base=$1
framework=$2
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"
resources=()
packages=()
for scope in main test; do
    classes=classes
    [ "$scope" = test ] && classes=test-classes
    for aar in $(find "$target/aars/$scope" -name '*.aar' 2>/dev/null | sort); do
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/$classes"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # this aapt takes ids only in the <item type="id"> form
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            resources+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${resources[@]}" --extra-packages "$extra" -I "$framework" \
    -F "$target/resources.ap_" -J "$target/generated-sources/r"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talrabex.uniplugin_file
PROPS
