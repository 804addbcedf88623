#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes on the class paths,
# and has Debian's aapt compile the app's and the AARs' resources into R and a resource APK that
# Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"

for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    rm -rf "${aar%.aar}"
    unzip -qo "$aar" -d "${aar%.aar}"
done

res_args=()
packages=()
for dir in "$target"/aars/*/; do
    name=$(basename "$dir")
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/>: a copy with <item type="id" name="x"/>
        rm -rf "$target/aar-res/$name"
        cp -r "$dir/res" "$target/aar-res/$name"
        find "$target/aar-res/$name" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$target/aar-res/$name")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for dir in "$target"/test-aars/*/; do
    if [ ! -d "$target/aars/$(basename "$dir")" ] && [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/test-classes"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/compass.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/compass.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.anasun.compass
PROPS
