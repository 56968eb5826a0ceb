#!/bin/bash
# Unpacks the AARs that Maven copied (their classes onto the class path, their resources beside
# the app's) and compiles all resources with aapt: the app's R as res.R, one R per library package.
# Arguments: the build directory, framework-res.apk.
set -e
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/aar-unpacked"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/native" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt"

unpack() { # aar, classes dir
  local dir="$unpacked/$(basename "$1" .aar)"
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
for aar in "$target"/aar/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

res=(-S "$base/src/main/res")
packages=()
for dir in "$unpacked"/*/; do
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -J "$target/generated-sources/r" --custom-package res --extra-packages "$extra" \
  -F "$target/aapt/resources.ap_"
