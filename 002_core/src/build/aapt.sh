#!/usr/bin/env bash
# Compiles the library's res/ together with the res/ of every unpacked AAR with Debian's aapt (v1),
# linking against Debian's framework-res.apk (API 29). Writes
#   OUT/r/**/R.java         R for the library's package and for every AAR package (--extra-packages)
#   OUT/resources.ap_       resource APK (resources.arsc, compiled XML, assets) for Robolectric
#   OUT/AndroidManifest.xml the manifest with ${applicationId} set to its package, as the manifest
#                           merger does for an app; Robolectric reads this one
# usage: aapt.sh AAR_DIR MANIFEST RES_DIR ASSETS_DIR OUT_DIR
#   AAR_DIR holds one folder per AAR with its res/, assets/, R.txt, AndroidManifest.xml
#   (made by the android-deps module).
set -euo pipefail
AAR_DIR=$1 MANIFEST=$2 RES_DIR=$3 ASSETS_DIR=$4 OUT=$5
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }
compgen -G "$AAR_DIR/*/AndroidManifest.xml" >/dev/null || {
  echo "no unpacked AARs in $AAR_DIR: build from the root pom (the android-deps module makes them)" >&2; exit 1; }

rm -rf "$OUT/aar-res" "$OUT/r" "$OUT/assets"
mkdir -p "$OUT/aar-res" "$OUT/r" "$OUT/assets"
S_ARGS=(-S "$RES_DIR")          # first -S wins: the library's own res override the AARs'
PKGS=()
for d in "$AAR_DIR"/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$OUT/aar-res/$name"
    # AAR values that aapt2 accepts and aapt v1 does not:
    #  <id name="x"/>                          -> <item type="id" name="x"/>
    #  <attr format="..." name="android:x"/>   -> <attr name="android:x"/>   (android: attrs cannot be redefined)
    #  <attr name="android:lStar"/>            -> dropped: API 31, unknown to the API-29 framework-res.apk
    #                                             (only androidx.core >= 1.7.0 has it; no-op for older versions)
    find "$OUT/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    S_ARGS+=(-S "$OUT/aar-res/$name")
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$OUT/assets/"; fi
  if [ -s "$d/R.txt" ]; then   # the AAR's code uses its own R class: generate it too
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
if [ -d "$ASSETS_DIR" ]; then cp -r "$ASSETS_DIR/." "$OUT/assets/"; fi
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
sed "s/\${applicationId}/$PKG/g" "$MANIFEST" > "$OUT/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$OUT/AndroidManifest.xml" -I "$FW" "${S_ARGS[@]}" -A "$OUT/assets" \
  -J "$OUT/r" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"

# androidx.core >= 1.7.0's classes read R.styleable.ColorStateListItem_android_lStar, which no longer exists
# after android:lStar was dropped above: alias it to the index of the app attribute lStar (same styleable).
find "$OUT/r" -name R.java -exec sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' {} +
echo "aapt: $(find "$OUT/r" -name R.java | wc -l) R.java files, $OUT/resources.ap_ ($(wc -c < "$OUT/resources.ap_") bytes)"
