#!/bin/sh
# Maven puts no AAR on a class path: unpack each AAR that copy-dependencies left in $1, put its
# classes into $2 (the main class output), and let aapt make R for the app and every library
# package from all their res folders, and the resource package that Robolectric loads.
# Usage: unpack-aars.sh AARS CLASSES TEST_CLASSES GEN TARGET
set -e
A=$1 C=$2 T=$3 G=$4 OUT=$5
mkdir -p "$C" "$T/com/android/tools" "$G"
S="" P=""
for f in "$A"/*.aar; do
  d=${f%.aar}
  rm -rf "$d"
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$C" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$C" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" -F "$OUT/resources.ap_" --extra-packages "${P#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=org.cydavo.primetv\n' \
  "$OUT/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/com/android/tools/test_config.properties"
