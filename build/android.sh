#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that Maven copied to target/aar (classes onto
# the class path, res for aapt), then makes R and the resource apk with Debian's aapt and tells
# Robolectric where they are.
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    # aapt1 knows neither aapt2's <id name="x"/> nor android:lStar (API 31)
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' || true
    grep -rlZ 'android:lStar' "$dir/res" | xargs -0r sed -i '/android:lStar/d' || true
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.apk" -J "$target/generated-sources/r"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.minolin.tapresearchkotlinsdk
PROPS
