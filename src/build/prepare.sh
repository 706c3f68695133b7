#!/usr/bin/env bash
# Unpacks the library AARs that Maven copied to target/aar: their classes go to target/classes
# (androidx.test's to target/test-classes), their resources to aapt, which makes R for the app and
# every library package, and the resources package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/res-font" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  out=$T/classes; only=()
  case $name in
    androidx.test.*) out=$T/test-classes ;;
    androidx.*) only=('androidx/*') ;;   # support-compat holds the android.support copies
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" ${only[@]+"${only[@]}"} -d "$out" || true; }
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt refuses a second definition of an enum attribute that support-compat already holds
    [ "$name" = androidx.core.core-1.3.0 ] && perl -0pi -e \
      's{<attr( format="[^"]*")? name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)">.*?</attr>}{<attr name="$2"/>}gs' \
      "$dir/res/values/values.xml"
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# the font sf_light: a copy of the machine's DejaVu Sans ExtraLight (Debian's fonts-dejavu-extra)
mkdir -p "$T/res-font/font"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans-ExtraLight.ttf "$T/res-font/font/sf_light.ttf"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$T/res-font" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.draneren.pophub.moviehub.freehubplayer
PROPS
