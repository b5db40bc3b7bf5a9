#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources), in place of Android's Gradle plugin:
# puts the unpacked AARs' classes on the class path, links src/main/res with the AARs' res through
# Debian's aapt into target/resources.ap_ (with the library R classes), fetches the eruda asset from
# the npm registry, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
ERUDA_VERSION=$1
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/assets" "$T/generated-sources/aapt"

res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar) dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs serve the tests only.
  case $name in monitor|espresso-idling-resource) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unpacked" ]; then
    unzip -qo "$dir/classes.jar" -d "$out"
    touch "$dir/.unpacked"
  fi
  [ -d "$dir/res" ] || continue
  # Two forms this aapt cannot read: <id name=".."/>, and API 31's android:lStar.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
  res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # The first commit holds androidx.recyclerview.R itself.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.recyclerview ]; then packages+=("$package"); fi
done

if [ ! -f "$T/assets/eruda.min.js" ]; then
  (cd "$T" && npm pack --silent "eruda@$ERUDA_VERSION" >/dev/null && tar -xzf "eruda-$ERUDA_VERSION.tgz" package/eruda.js \
    && mv package/eruda.js assets/eruda.min.js && rm -rf package "eruda-$ERUDA_VERSION.tgz")
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$T/assets" -J "$T/generated-sources/aapt" --extra-packages "$extra" -F "$T/resources.ap_"
# com.velvonia.yomidemo.R stays the first commit's own (res/values/public.xml keeps its ids).
rm -f "$T/generated-sources/aapt/com/velvonia/yomidemo/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.velvonia.yomidemo
PROPS
