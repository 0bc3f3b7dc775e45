#!/bin/bash
# Puts the classes of the AARs that Maven copied to target/aar into target/classes, and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_, the apk that
# Robolectric loads (named in com/android/tools/test_config.properties). R classes are written for
# Capacitor and each AAR; the app keeps its own R.java.
set -e
cd "$(dirname "$0")"
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target
mkdir -p $T/classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res -S $CAP/res)
pkgs=
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt 1 knows no <id> tag: write it as <item type="id">
        grep -rl "<id " "$d/res" | xargs -r sed -i "s/<id name=/<item type=\"id\" name=/"
        res+=(-S "$d/res")
    fi
    pkgs=$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $CAP/assets \
    -m -J $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$pkgs" \
    -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=pe.com.pelviza.festoon
PROPS
