#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks the AARs that maven-dependency-plugin copied into
# TARGET/aar (main ones into the classes, androidx.test ones into the test classes), then makes
# R.java for the app and its libraries and the resources apk that Robolectric loads, with aapt.
# Usage: android-build.sh TARGET FRAMEWORK_RES_APK RESOURCES_APK
set -e
base=$(cd "$(dirname "$0")" && pwd)
cd "$1"

unpack() {
    mkdir -p "$2"
    for aar in aar/"$1"/*.aar; do
        dir=${aar%.aar}
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack main classes
unpack test test-classes

res=()
packages=()
for dir in aar/main/*/; do
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$2" -J generated-sources/r -F "$3"
