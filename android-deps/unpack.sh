#!/usr/bin/env bash
# Unpacks every AAR in target/aars: its classes.jar and libs/*.jar go into target/classes (so this
# module's jar holds the Android libraries' classes), its res/ and AndroidManifest.xml stay in
# target/aar/<name>/ for each part's aapt run (see aapt.sh).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar/$name
  mkdir -p "$dir"
  unzip -qqo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || [ $? -eq 11 ]
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qqo "$jar" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' \
      'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d classes 2>/dev/null || [ $? -eq 11 ]
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt is aapt1 on API 29: it knows neither <id name=".."/> nor android:lStar.
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' -e 's#\s*android:lStar="[^"]*"##g'
  fi
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> aar/packages.txt
done
