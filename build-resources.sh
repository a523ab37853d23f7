#!/bin/bash
# Run by Maven (generate-sources, pom.xml): unpacks the AARs that the dependency plugin copied to
# target/aar/main and target/aar/test, puts their classes on the class paths, and compiles the
# app's resources with theirs by Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
out=target/aar/unpacked gen=target/generated-sources/aapt
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes

unpack() { # the AAR, the folder for its classes
    dir=$out/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
}

for aar in target/aar/test/*.aar; do unpack "$aar" target/test-classes; done
res=() packages=()
for aar in target/aar/main/*.aar; do
    unpack "$aar" target/classes
    if [ -d "$dir/res" ]; then
        # aapt v1 does not take <id name="x"/>
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/resources.ap_
# The app's own R.java is committed with its ids, which res/values/public.xml keeps
rm "$gen/priletix/co/kr/ism/R.java"
