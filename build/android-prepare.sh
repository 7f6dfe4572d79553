#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied into target/android-libs
# (their classes straight into target/classes), unpacks the PullToRefresh apklib (its src/ is a
# source root), and makes R for every package that reads it plus the resource apk with Debian's
# aapt; then writes the file through which Robolectric finds the manifest and that apk.
set -euo pipefail
framework=$1
t=${2:-target}
libs=$t/android-libs
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=(com.jalritec.ychmusic com.telvovo.pushdialog)
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
for aar in "$libs"/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(package_of "$d/AndroidManifest.xml")")
done
for apklib in "$libs"/*.apklib; do
  d=$libs/pulltorefresh
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$apklib" -d "$d"
  fi
  # stubs/pulltorefresh-extras holds the grid whose refreshable view is a HeaderGridView
  rm -f "$d/src/com/handmark/pulltorefresh/library/PullToRefreshGridView.java"
  res+=(-S "$d/res")
  pkgs+=("$(package_of "$d/AndroidManifest.xml")")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$t" && pwd)/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jalritec.pianolearn
PROPS
