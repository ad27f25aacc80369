#!/bin/sh
# Called by the build with every AAR that Maven resolved. Maven puts no AAR on a class path, so
# each one's classes.jar is unpacked into target/classes, and its res/ goes to aapt, which writes
# R for this app and for each AAR's package, and the resource apk that Robolectric loads.
set -e
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=""
packages=co.evdavik.soundexplorer
n=0
for aar in "$@"; do
    n=$((n + 1))
    dir=target/aar/$n
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J target/generated-sources/r -F target/resources.apk
