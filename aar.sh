#!/bin/sh
# Run by the build (maven-antrun-plugin) with every AAR dependency: unpacks them, puts their classes
# on the class path and makes R for the app and each AAR with Debian's aapt.
set -e
out=target/aar
rm -rf $out target/r && mkdir -p $out target/r target/classes
res="" packages=""
for aar in "$@"; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -J target/r \
    --extra-packages "$(echo "$packages" | sed 's/^:*//; s/::*/:/g; s/:$//')"
javac -nowarn -d target/classes $(find target/r -name R.java)
