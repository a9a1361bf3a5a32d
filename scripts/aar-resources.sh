#!/usr/bin/env bash
# Makes the resources of the AAR libraries in TARGET/aar with Debian's aapt, against Debian's framework
# resources: each library's R class (TARGET/generated-sources/aapt) and the resource table Robolectric
# loads (TARGET/resources.ap_). Usage: aar-resources.sh TARGET MANIFEST
set -euo pipefail
target=$1
manifest=$2
res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-res/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -oq "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# aapt reads ids as items, and android:lStar is newer than Debian's framework resources.
sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e 's|<attr name="android:lStar"/>||' \
    "$target"/aar-res/*/res/values/values.xml
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
