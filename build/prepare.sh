#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every unpacked AAR on the
# class path (target/classes), generates R with Debian's aapt from src/main/res and the AARs'
# resources, writes Robolectric's test_config.properties and builds the native stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native
if [ ! -f $T/aar-classes/.done ]; then
  while IFS= read -r a; do
    d=$T/aars/${a#$T/aar-files/}; d=${d%.aar}; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  done < <(find $T/aar-files -name '*.aar')
fi
res_args=(-S src/main/res)
pkgs=com.obvotra.components:com.obvotra.cropactivity
while IFS= read -r dir; do
  if [ ! -f $T/aar-classes/.done ]; then
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$j" ] && (cd $T/aar-classes && unzip -qo "../../$j" -x 'META-INF/*' || [ $? = 11 ]); done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && [ -d "$dir/res" ] && pkgs="$pkgs:$p"
done < <(find $T/aars -name AndroidManifest.xml -printf '%h\n' | sort)
touch $T/aar-classes/.done
cp -r $T/aar-classes/. $T/classes/
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$pkgs" -F $T/resources.ap_
top=$(pwd)
{
  echo "android_resource_apk=$top/$T/resources.ap_"
  echo "android_merged_manifest=$top/src/main/AndroidManifest.xml"
  echo "android_custom_package=com.dornetec"
  [ -d src/main/assets ] && echo "android_merged_assets=$top/src/main/assets"
} > $T/test-classes/com/android/tools/test_config.properties
if [ -d stubs/native ]; then
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  for c in stubs/native/*.c; do
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$T/native/lib$(basename "${c%.c}").so" "$c"
  done
fi
