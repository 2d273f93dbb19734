#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aars: their classes go into
# TARGET/classes (the compile and test class paths), their res folders, with the few symbols that
# Debian's API 29 framework lacks turned into plain values, go to Debian's aapt, which makes the R
# classes of the app and of every library package, and TARGET/resources.ap_ for Robolectric.
set -euo pipefail
target=${1:-target}
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$target/aar/.done
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"

if [ ! -f "$stamp" ]; then
  for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 reads no <id name="x"/> shorthand, and the API 29 framework lacks lStar,
    # clipToOutline in styles, and the system colours and widget radius of later releases.
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar"/>#g' \
      -e 's#\s(android|app):lStar="[^"]*"##g' \
      -e 's#<item name="android:(clipToOutline|lStar)">[^<]*</item>##g' \
      -e 's#@android:color/system_[a-z0-9_]+#\#FF808080#g' \
      -e 's#@android:dimen/system_app_widget_background_radius#16dp#g'
  done
  touch "$stamp"
fi

res=(-S "$root/src/main/res" -S "$root/build/res")
packages=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
