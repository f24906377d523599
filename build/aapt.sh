#!/bin/sh
# Unpacks every AAR that the build copied: its classes into the class output, its res/ and its
# package for aapt. Debian's aapt then makes R for the app and for each library package, and the
# resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -e
base=$1
target=$2
res="-S $base/src/main/res"
packages=""
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir" "$target/classes"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        # an empty classes.jar makes unzip exit 11
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
done
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
aapt package -f -m --auto-add-overlay $res \
    -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${packages#:}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.priletra.silktv.remote
PROPS
