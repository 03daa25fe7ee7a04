#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes into target/classes (Robolectric's androidx.test AARs into target/test-aar-classes), and runs
# aapt over the app's and the libraries' resources to make R and the resource package.
# Usage: build/prepare.sh <target dir> <aapt> <framework-res.apk>
set -euo pipefail
target=$(cd "$1" && pwd); aapt=$2; framework=$3
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"
unpack() { # <aar dir>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    # Robolectric's own AARs (androidx.test) belong to the test class path only
    case "$(basename "$aar")" in androidx.test.*) out=$target/test-aar-classes;; *) out=$target/classes;; esac
    name=$(basename "$aar" .aar); dir=$unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar"); fi
    done
  done
}
unpack "$target/aars"
rm -rf "$target/classes/META-INF/"*.kotlin_module 2>/dev/null || true

args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res)
packages=()
for dir in "$unpacked"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  case "$(basename "$dir")" in androidx.test.*) continue;; esac
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
extra=$(IFS=:; echo "${packages[*]}")
"$aapt" "${args[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/trax.ap_" \
  ${extra:+--extra-packages "$extra"}
# src/main/java holds Manifest.java (the C2D_MESSAGE permission) already: keep one copy
rm -f "$target/generated-sources/r/com/pellenex/trax/Manifest.java"
