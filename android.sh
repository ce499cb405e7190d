#!/bin/bash
# Run by Maven: unpacks the AARs in target/aar, puts their classes on the class paths and links the
# resources with aapt into R sources and target/resources.ap_.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes aar/test-classes aar/unpacked generated-sources/r
res=() packages=()
for aar in aar/main/*.aar aar/test/*.aar; do
    dir=aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $aar in aar/main/*) out=classes ;; *) out=aar/test-classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ] && [ $out = classes ]; then
        # aapt 10 knows no <id name="x"/>, which aapt2 writes.
        sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.* package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
