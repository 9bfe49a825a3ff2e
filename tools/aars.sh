#!/usr/bin/env bash
# Build step called by pom.xml: Maven puts no AAR on a class path, so this unpacks each AAR's classes
# (classes.jar and libs/*.jar) into the output folder, and for the main scope builds the Android
# resources (the app's and the libraries') with Debian's aapt: the resource table Robolectric loads and
# the libraries' R classes. The app's own R stays src/main/java/.../R.java (ids pinned by public.xml).
# usage: tools/aars.sh <target dir> main|test
set -euo pipefail
T=$(cd "$1" && pwd); SCOPE=$2
SRC=$(cd "$(dirname "$0")/.." && pwd)/src/main
OUT=$T/classes; [ "$SCOPE" = test ] && OUT=$T/test-classes
mkdir -p "$OUT" "$T/aar"
new=()
for aar in "$T/aars/$SCOPE"/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  [ -d "$dir" ] && [ "$SCOPE" = test ] && [ ! -f "$dir/.test" ] && continue   # a main AAR, already on the class path
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ "$SCOPE" = test ] && touch "$dir/.test"
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$OUT"
  done
  new+=("$dir")
done

if [ "$SCOPE" = main ]; then
  res=(); pkgs=()
  for dir in "${new[@]}"; do
    if [ -d "$dir/res" ]; then
      # Debian's framework-res is API 29: drop references to later platform attributes; aapt takes ids as items
      { grep -rlE 'android:lStar|<id ' "$dir/res" || true; } | xargs -r sed -i -E '/android:lStar/d; s/<id ([^>]*)\/>/<item type="id" \1\/>/g'
      res+=(-S "$dir/res")
    fi
    [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
  printf '%s\n' "${res[@]}" > "$T/aapt-res.txt"
  gen=$T/generated-sources/aapt; rm -rf "$gen"; mkdir -p "$gen" "$T/assets"
  aapt package -f -m --auto-add-overlay -M "$SRC/AndroidManifest.xml" -S "$SRC/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  rm -f "$gen/com/example/okoamkenya/R.java"
else
  # Robolectric reads this to find the manifest and the compiled resources; the test libraries'
  # activities (e.g. ComponentActivity for compose tests) join the app's manifest as Gradle would merge them.
  python3 - "$SRC/AndroidManifest.xml" "$T" <<'PY'
import glob, os, re, sys
src, t = sys.argv[1], sys.argv[2]
extra = ''.join(re.sub(r'android:theme="@style/[^"]*"', '', a) + '\n'   # test libraries' styles are not compiled
                for m in glob.glob(t + '/aar/*/AndroidManifest.xml') if os.path.exists(os.path.dirname(m) + '/.test')
                for a in re.findall(r'<activity\b[^>]*?(?:/>|[^/]>.*?</activity>)', open(m).read(), re.S))
os.makedirs(t + '/test-manifest', exist_ok=True)
open(t + '/test-manifest/AndroidManifest.xml', 'w').write(open(src).read().replace('</application>', extra + '</application>'))
PY
  # the same resources again (same ids), under the test manifest, which Robolectric reads from the apk
  mapfile -t res < "$T/aapt-res.txt"
  aapt package -f --auto-add-overlay -M "$T/test-manifest/AndroidManifest.xml" -S "$SRC/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources-test.ap_"
  mkdir -p "$OUT/com/android/tools"
  cat > "$OUT/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/resources-test.ap_
android_merged_assets=$T/assets
android_custom_package=com.example.okoamkenya
PROPS
fi
