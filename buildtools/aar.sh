#!/usr/bin/env bash
# The Android step of the build (run by Maven in generate-sources, after copy-dependencies
# gathered every AAR into <build dir>/aars):
#  1. unpacks each AAR's classes.jar and libs/*.jar into <build dir>/classes, which is on every
#     Maven class path;
#  2. compiles src/main/res together with each AAR's res with aapt, writing R.java for the app
#     (generated-sources/r) and the resource apk (resources.ap_) that Robolectric loads;
#  3. writes and compiles into <build dir>/classes the R class of each library package that has
#     resources (androidx.appcompat.R, com.google.android.material.R ...), with the entries its
#     R.txt lists.
# The step is skipped while its outputs are newer than the pom, src/main/res, the manifest and
# buildtools.
# Usage: aar.sh <project dir> <build dir>
set -euo pipefail
base=$1
build=$2
framework=/usr/share/android-framework-res/framework-res.apk
aars=$build/aars
work=$build/aar-unpacked
classes=$build/classes
gen=$build/generated-sources/r

stamp=$build/aar.stamp
if [ -f "$stamp" ] && [ -f "$gen/com/valrevan/aosdown/R.java" ] && [ -d "$classes/androidx" ] \
   && [ -z "$(find "$base/pom.xml" "$base/src/main/res" "$base/src/main/AndroidManifest.xml" \
             "$base/buildtools" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$work" "$gen" "$build/lib-r" "$stamp"
mkdir -p "$work" "$classes" "$gen" "$build/lib-r"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      # 11: the jar has no META-INF to leave out
      unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    fi
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt (v1) compiles against the API 29 framework: leave out what is qualified for later APIs.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    python3 "$base/buildtools/fixres.py" "$dir/res"
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)=$dir/R.txt")
  fi
done

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  -J "$gen" \
  -F "$build/resources.ap_"

python3 "$base/buildtools/rclasses.py" "$gen/com/valrevan/aosdown/R.java" "$build/lib-r" "${packages[@]}"
find "$build/lib-r" -name R.java > "$build/lib-r/sources.txt"
javac -nowarn -encoding UTF-8 -d "$classes" @"$build/lib-r/sources.txt"
touch "$stamp"
