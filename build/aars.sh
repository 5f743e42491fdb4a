#!/usr/bin/env bash
# Unpacks the aars' classes onto the class paths (arg 1: the main aars, arg 2: all aars, ':'-separated),
# links their resources and the app's with aapt into R classes and the resource apk, and tells Robolectric where they are.
set -e
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in ${2//:/ }; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    out=$t/test-classes
    if [[ ":$1:" == *":$aar:"* ]]; then
        out=$t/classes
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
        if [ -d "$d/res" ]; then
            sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' "$d"/res/values/values.xml 2>/dev/null || true
            res+=(-S "$d/res")
        fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
    > $t/test-classes/com/android/tools/test_config.properties
