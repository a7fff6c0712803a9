#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copies to target/aar: their classes.jar go into
# target/classes, so they are on the compile and test class paths, and Debian's aapt links the app's
# res/ with theirs into R.java (app and library packages) and the resources apk Robolectric reads.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/generated-sources/r

if [ ! -f $out/aar/.done ]; then
  for aar in $out/aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$dir" > /dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d $out/classes
  done
  touch $out/aar/.done
fi

# Overlays: the app first, then material, then the libraries it builds on.
res=(-S src/main/res)
packages=()
for dir in $out/aar/material $(ls -d $out/aar/*/ | sed 's#/$##' | grep -v '/material$'); do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -I "$framework_res" -M src/main/AndroidManifest.xml \
  "${res[@]}" --extra-packages "$extra" -J $out/generated-sources/r -F $out/resources.apk
