#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the classes of the AARs that Maven copied into
# target/aars onto the class path (Maven puts no AAR there) and links the resources with Debian's
# aapt: target/resources.ap_ for Robolectric and an R.java for every library package. The app's
# own R.java stays the checked-in file; res/values/public.xml keeps its numbers.
# Argument: Capacitor's src/main folder in node_modules.
set -euo pipefail
cap="$1"
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/generated-sources/r $t/classes $t/test-classes
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for kind in main test; do
    out=$t/classes
    [ $kind = test ] && out=$t/test-classes
    for a in $t/aars/$kind/*.aar; do
        [ -e "$a" ] || continue
        d=$t/aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d $out
        done
        if [ $kind = main ] && [ -d "$d/res" ]; then
            # aapt1 does not know the <id name="x"/> shorthand of newer AARs.
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$d/res")
            pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        fi
    done
done
cp -r src/main/assets/. "$cap/assets/native-bridge.js" $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
    -J $t/generated-sources/r --extra-packages "$pkgs"
rm -rf $t/generated-sources/r/com/personal/readerapp
