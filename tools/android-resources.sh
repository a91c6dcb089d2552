#!/usr/bin/env bash
# Run by the pom in generate-sources with target/ as $1: unpacks each AAR of target/aars (its classes
# and libs/*.jar into target/classes), links the app's and the AARs' resources with Debian's aapt
# (R.java into target/generated-sources/r) and writes Robolectric's test_config.properties.
set -euo pipefail
t=$1
cd "$t/.."
mkdir -p "$t/aars-exploded" "$t/classes" "$t/assets" "$t/generated-sources/r" "$t/android" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  d="$t/aars-exploded/$(basename "$aar" .aar)"
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$t/assets/"; fi
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither the <id name=""/> shorthand nor API 31's android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" -F "$t/android/resources.apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.apk
android_merged_assets=$t/assets
android_custom_package=com.hardwaremonitor
PROPS
