#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied, puts
# their classes on the class paths, then links the app's, Capacitor's and the AARs' resources
# with Debian's aapt into R sources and a resource apk that Robolectric loads.
# Arguments: app package, Capacitor's src/main folder, framework-res.apk, target folder, project folder.
set -euo pipefail
app_package=$1 capacitor=$2 framework_res=$3 out=$4 basedir=$5

res_args=(-S "$basedir/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand of newer AARs.
    find "$dir/res" -name '*.xml' -path '*/values*' \
      -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
for aar in "$out"/test-aars/*.aar; do
  [ -f "$aar" ] && unzip -q -o -p "$aar" classes.jar > "$out/test-aar-classes.jar" \
    && unzip -q -o "$out/test-aar-classes.jar" -d "$out/test-classes"
done

mkdir -p "$out/assets" "$out/generated-sources/r"
cp -r "$capacitor/assets/." "$out/assets/"
[ -d "$basedir/src/main/assets" ] && cp -r "$basedir/src/main/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$basedir/src/main/AndroidManifest.xml" -I "$framework_res" "${res_args[@]}" \
  -A "$out/assets" -J "$out/generated-sources/r" \
  --custom-package "$app_package" --extra-packages "$packages" \
  -F "$out/resources.ap_"

# Robolectric finds the manifest, resources and assets through this file on the test class path.
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_package
PROPS
