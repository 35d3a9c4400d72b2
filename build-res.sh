#!/usr/bin/env bash
# Run by `mvn` in generate-sources, after the AARs are copied to target/aar/{main,test}:
# puts the AAR classes on the class paths, compiles the resources with aapt 1 into target/resources.ap_
# (plus the library R classes) and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) out=$t/classes
  if [[ $aar == */test/* ]]; then
    [[ -e $t/aar/main/$name.aar ]] && continue
    out=$t/test-classes
  fi
  d=$t/aar/x/$name
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$out"
  if [[ $out == "$t/classes" && -d $d/res ]]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# What aapt 1 (API 29) rejects in the library resources; only the unpacked copies are edited.
lib=$t/aar/x
find "$lib" -path '*/res/*-v31' -prune -exec rm -rf {} +
find "$lib" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
  -e 's|<dimen name="m3_fab_corner_size">30%</dimen>|<item name="m3_fab_corner_size" type="dimen">30%</item>|g' {} +
find "$lib" -path '*/res/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_" -J "$t/generated-sources/r"
# The committed R.java stays the app's R class.
rm "$t/generated-sources/r/uz/mpos/smsrelay/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=uz.mpos.smsrelay
EOF
