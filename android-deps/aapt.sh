#!/usr/bin/env bash
# Makes a part's R classes and resource table with Debian's aapt, and points Robolectric at them.
# usage: aapt.sh <part dir> <framework-res.apk> <other part dirs, colon-joined, or "none">
set -euo pipefail
part=$1 framework=$2 others=$3
deps=$(cd "$(dirname "$0")" && pwd)/target/aar
target=$part/target
res=() packages=$(paste -sd: "$deps/packages.txt")
[ -d "$part/src/main/res" ] && res+=(-S "$part/src/main/res")
if [ "$others" != none ]; then
  IFS=: read -ra dirs <<< "$others"
  for other in "${dirs[@]}"; do
    [ -d "$part/$other/src/main/res" ] && res+=(-S "$part/$other/src/main/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$part/$other/src/main/AndroidManifest.xml" | head -1)
  done
fi
for dir in "$deps"/*/res; do res+=(-S "$dir"); done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$part/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$part/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$part/src/main/AndroidManifest.xml" | head -1)
PROPS
