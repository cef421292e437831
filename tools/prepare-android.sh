#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# makes R and the resource package with Debian's aapt, tells Robolectric where they are, and
# builds the JNI library that LockerApplication loads.
set -euo pipefail
framework_res="$1"
base=$(cd "$(dirname "$0")/.." && pwd)
target="${2:-$base/target}"
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r" "$target/native"

res_args=(-S "$base/src/main/res")
packages=net.zalnorio.mobilocker
for file in "$target"/aar/*.aar; do
  aar="${file%.aar}"
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    # aapt 1 reads neither aapt 2's <id name=".."/> nor an attribute listed twice in one styleable
    [ -d "$aar/res" ] && python3 "$base/tools/aapt1-res.py" "$aar/res"
  fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework_res" -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=net.zalnorio.mobilocker
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$base/src/main/jni/setting-lib.c" -o "$target/native/libsetting-lib.so"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$base/stubs/jni/gojni.c" -o "$target/native/libgojni.so"
