#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the AARs' classes on the class path,
# links the resources with aapt (R for the app and its extra packages, the resource apk that
# Robolectric reads) and builds the stand-in native libraries from stubs/native.
# Usage: build/android.sh <framework-res.apk> <manifest package>
set -euo pipefail
FRAMEWORK=$1
APP_PACKAGE=$2
T=target
# Packages whose sources read R besides the manifest package (same ids in each).
OWN_PACKAGES=com.vallenex.android:mt.com.go.iptv.android.devices:com.vallenex.lib.pushnotifications

mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native
res_args=()
packages=$OWN_PACKAGES
unpack() { # <aar folder> <classes destination>
    for aar in "$1"/*/*.aar; do
        [ -f "$aar" ] || continue
        local d=$T/aar-x/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; fi
        done
        if [ -d "$d/res" ]; then
            res_args+=(-S "$d/res")
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
        fi
    done
}
unpack $T/aars $T/classes
saved_res=("${res_args[@]}"); saved_packages=$packages
unpack $T/test-aars $T/test-classes
res_args=("${saved_res[@]}"); packages=$saved_packages

# The build's date and time for the analytics client (string agama_build_date_time).
mkdir -p $T/generated-res/values
echo "<resources><string name=\"agama_build_date_time\">$(date -u '+%Y-%m-%d %H:%M:%S')</string></resources>" \
    > $T/generated-res/values/build.xml

assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${assets[@]}" -S src/main/res -S $T/generated-res "${res_args[@]}" -J $T/generated-sources/r \
    -F $T/app-resources.apk --extra-packages "$packages"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-resources.apk
android_custom_package=$APP_PACKAGE
EOF

for c in stubs/native/*.c; do
    [ -f "$c" ] || continue
    gcc -shared -fPIC -o "$T/native/lib$(basename "$c" .c).so" "$c"
done
exit 0
