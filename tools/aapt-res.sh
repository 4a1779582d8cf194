#!/bin/bash
# aapt v1 over app + AAR res; run from the project dir. Writes target/generated-sources/r,
# target/app.ap_, target/test-classes/com/android/tools/test_config.properties.
# $1: the -I file (framework-res.apk, API $2); $2: its API level (default 29)
set -euo pipefail
FW=$1; FW_API=${2:-29}; T=$PWD/target; GEN=$T/generated-sources/r; RES=$T/aar-res
[ -f "$FW" ] || { echo "aapt -I $FW missing: apt-get install android-framework-res" >&2; exit 1; }
pkgof() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP=$(pkgof src/main/AndroidManifest.xml)
rm -rf "$GEN" "$RES"; mkdir -p "$GEN" "$RES" "$T/test-classes/com/android/tools"
res=(); legacy=(); lpkgs=()
# packages whose R the code imports, besides the app's own and the AARs'
pkgs=(com.games.sdk.activity com.welviza.gamekit com.welviza.gamekit.google.billing)
for d in "$T"/aar/main/*/ "$T"/aar/legacy*/*/; do
  [ -d "$d" ] || continue
  p=$(pkgof "$d/AndroidManifest.xml" 2>/dev/null || true)
  case "$d" in */aar/legacy*/*) lpkgs+=($p) ;; *) pkgs+=($p) ;; esac
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  r=$RES/$(basename "$(dirname "$d")")-$(basename "$d"); cp -r "$d/res" "$r"   # fresh copy; AAR dir stays pristine
  # qualifiers newer than the -I framework (-v31: @android:color/system_*, API 31) cannot link
  for q in "$r"/*/; do [[ $(basename "$q") =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > FW_API )) && rm -rf "$q"; done
  # aapt2-only syntax -> aapt v1
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$r" -name '*.xml' -not -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
  perl tools/inline-macros.pl "$r"
  case "$d" in */aar/legacy*/*) legacy+=("$r") ;; *) res+=("$r") ;; esac
done
# com.android.support AARs go last (AndroidX wins same-named values/drawables); their layouts name
# android.support.* classes, so they get their own names (support_lib__X), see the stubs below
LAYOUTS=$T/support-layouts.txt
perl tools/support-res.pl "$LAYOUTS" "${legacy[@]}"
# the same enum/flag <attr> defined in two libraries (support-compat and core, ...) is an aapt v1
# error ("already defined with incompatible format"): keep the first, later ones become references
perl tools/dedupe-attrs.pl src/main/res "${res[@]}" "${legacy[@]}"
S=(); for r in "${res[@]}" "${legacy[@]}"; do S+=(-S "$r"); done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  "${ASSETS[@]}" -I "$FW" -J "$GEN" -F "$T/app.ap_"
# GameKit's view binding classes (com.welviza.gamekit.databinding), as viewBinding makes them
python3 tools/viewbinding.py src/main/res "$GEN" "$T/main-src"
# per AAR package a stub R extending the app's R classes (instead of --extra-packages)
R=$GEN/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' "$R"
kinds=$(sed -n 's/^    public static class \([a-z]*\) {.*/\1/p' "$R")
stub() {  # $1 package, $2 extra body for class layout
  mkdir -p "$GEN/${1//.//}"
  { echo "package $1; public final class R {"
    for k in $kinds; do
      if [ "$k" = layout ]; then echo "  public static final class layout extends $APP.R.layout {$2}"
      else echo "  public static final class $k extends $APP.R.$k {}"; fi
    done; echo "}"; } > "$GEN/${1//.//}/R.java"
}
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP"); do stub "$p" ""; done
# support packages: R.layout.X -> the renamed support_lib__X (a field of the subclass hides the inherited one)
body=$(sed "s#.*# public static final int &=$APP.R.layout.support_lib__&;#" "$LAYOUTS" | tr -d '\n')
for p in $(printf '%s\n' "${lpkgs[@]}" | sort -u | grep -v '^androidx\.'); do stub "$p" "$body"; done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/app.ap_" "$APP" > "$T/test-classes/com/android/tools/test_config.properties"
echo "aapt -I $(basename "$FW"): ${#res[@]}+${#legacy[@]} AAR res dirs (AndroidX etc. + support), $(wc -l < "$LAYOUTS") support layouts renamed, app.ap_ $(stat -c %s "$T/app.ap_") bytes"
