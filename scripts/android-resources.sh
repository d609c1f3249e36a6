#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (it stands in for the Android Gradle plugin):
# unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes), makes
# R with Debian's aapt from the app's res and the AARs' res, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for f in "$t"/aar-main/*.aar "$t"/aar-test/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  [[ -d $d ]] && continue # the test copy holds the main AARs again
  unzip -qo "$f" -d "$d"
  out="$t/classes"
  [[ $f == "$t"/aar-test/* ]] && out="$t/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] && unzip -qo "$j" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [[ -n $pkg ]] && pkgs+=("$pkg")
  if [[ -d $d/res ]]; then
    # aapt v1 against API 29: no -v30+ folders, no <id/> short form, no android:lStar attribute.
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)$' -exec rm -rf {} +
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.torderex.parent
EOF
