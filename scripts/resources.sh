#!/usr/bin/env bash
# Build step (called by the pom): unpacks the AARs that Maven copied to target/aars, puts their classes
# on the class path (target/classes), and links the app's resources with theirs through Debian's aapt,
# which writes the R classes (target/generated-sources/r) and the resource package target/andagent.ap_.
# Argument: the build folder; with "test-config" after it, it writes the file through which Robolectric
# finds that package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
if [ "${2:-}" = test-config ]; then
  mkdir -p $t/test-classes/com/android/tools
  cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/andagent.ap_
android_custom_package=kr.co.welbenia.andagent
PROPS
  exit 0
fi
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/empty-sourcepath
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  [ -e "$aar" ] || continue
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    # aapt 1 takes <item type="id"> where some AARs write <id>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $t/classes -x 'META-INF/*' >/dev/null 2>&1
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  ${extra:+--extra-packages "$extra"} \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/andagent.ap_
