#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ made readable for aapt 1), runs aapt
# once to make R for the app and every library, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
out="$target/aar-unpacked"
rm -rf "$out" "$target/generated-sources/aapt"
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/robolectric" \
  "$target/test-config/com/android/tools"

res_args=(-S "$base/src/main/res")
packages="com.valbeto:com.selbenex.uygulamapaylaslibrary"
unpack() { # $1 aar, $2 class folder
  local name dir
  name=$(basename "$1" .aar)
  dir="$out/$name"
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g' {} +
    find "$dir/res" -name '*.xml' \( -path '*/layout*' -o -path '*/xml*' -o -path '*/menu*' \) -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  fi
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages="$packages:$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")"
  fi
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes"; done

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -A "$base/src/main/assets" \
  --custom-package com.selbenex.uygulamapaylas --extra-packages "$packages" \
  -J "$target/generated-sources/aapt" -F "$target/robolectric/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/robolectric/resources.ap_
android_custom_package=com.selbenex.uygulamapaylas
PROPS
