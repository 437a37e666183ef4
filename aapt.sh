#!/bin/sh
# Unpacks each AAR that Maven copied to TARGET_DIR/aar, links the app's resources with
# Capacitor's and the AARs' into one resource APK, and writes the libraries' R classes.
# Called by Maven: sh aapt.sh CAPACITOR_SRC_MAIN TARGET_DIR
set -e
capacitor=$1 out=$2/res
rm -rf "$out" && mkdir -p "$out/flat" "$out/gen" "$out/aar"
aapt2 compile --dir src/main/res -o "$out/app.zip"
aapt2 compile --dir "$capacitor/res" -o "$out/flat/capacitor.zip"
packages=com.getcapacitor.android
for file in "$2"/aar/*.aar; do
    name=$(basename "$file" .aar) aar=$out/aar/$name
    mkdir "$aar" && (cd "$aar" && jar xf "$file" classes.jar AndroidManifest.xml res)
    [ -d "$aar/res" ] && aapt2 compile --dir "$aar/res" -o "$out/flat/$name.zip"
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
done
overlays=
for flat in "$out"/flat/*.zip; do overlays="$overlays -R $flat"; done
# The app's own resources come last, so that they win over a library's of the same name.
aapt2 link -o "$out/app.apk" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay --java "$out/gen" \
    --extra-packages "$packages" "$out/app.zip" $overlays -R "$out/app.zip"
# The app's R class is the committed one, with its ids pinned by res/values/public.xml.
rm "$out/gen/com/braviria/rental/R.java"
