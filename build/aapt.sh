#!/bin/bash
# Puts each AAR's classes on the class paths and makes R for the app and its libraries with one
# aapt call. Run by Maven in generate-sources: build/aapt.sh <framework-res.apk>
set -e
FRAMEWORK=$1
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
RES_ARGS=()
PACKAGES=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    [ -d "$dir" ] && continue
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $aar in
        $T/aars/main/*) out=$T/classes ;;
        *) out=$T/test-classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ "$out" = "$T/classes" ]; then
        [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" --extra-packages "$EXTRA" \
    -J $T/generated-sources/r -F $T/resources.ap_
