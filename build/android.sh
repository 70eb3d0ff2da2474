#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into TARGET/aars: their classes onto the
# class path (androidx.test's monitor onto the test class path), their res beside them; then aapt
# links the app's res with the res that the code needs and writes R and the resource apk.
set -euo pipefail
target=$1 framework=$2
main=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  [[ -d $dir ]] || unzip -qo "$aar" -d "$dir"
  classes="$target/classes"
  [[ $name == monitor-* || $name == espresso-* ]] && classes="$target/test-classes"
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$classes"
done
res=()
for lib in exoplayer-ui exoplayer-core play-services-basement; do
  res+=(-S "$(ls -d "$target"/aar/$lib-[0-9]*)/res")
done
aapt package -f -m --auto-add-overlay -M "$main/src/main/AndroidManifest.xml" -S "$main/src/main/res" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages com.google.android.exoplayer2.ui:com.google.android.exoplayer2.core:com.google.android.gms.common
