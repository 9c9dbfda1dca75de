#!/usr/bin/env bash
# Puts the AARs' and the JPush jars' classes on the class path, links the resources with
# Debian's aapt into R.java and the resources apk that Robolectric loads, and writes
# Robolectric's test_config.properties. Called by the pom: target dir, Capacitor's src/main,
# node_modules.
set -euo pipefail
target=$1 capacitor=$2 node_modules=$3
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack_classes() { # aar-or-jar dir, destination
  unzip -qo "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ] # 11: no META-INF to leave out
}

extra_packages=com.getcapacitor.android
res_dirs=(-S "$root/src/main/res" -S "$capacitor/res")
for aar in "$target"/aars/main/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack_classes "$jar" "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows neither <id name=".."/> nor attributes newer than its framework (android:lStar).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's# android:lStar="[^"]*"##g' -e '/android:lStar/d' {} +
    res_dirs+=(-S "$dir/res")
    extra_packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  dir="$target/aar/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" "$target/test-classes"
done
unpack_classes "$node_modules/jpush-phonegap-plugin/src/android/libs/jpush-android-4.8.1.jar" "$target/classes"
unpack_classes "$node_modules/cordova-plugin-jcore/src/android/jcore-android-3.3.2.jar" "$target/classes"

# aapt v1 takes one assets dir: Capacitor's (native-bridge.js) and the app's, merged.
mkdir -p "$target/assets"
cp -r "$capacitor/assets/." "$target/assets/"
cp -r "$root/src/main/assets/." "$target/assets/"

# The manifest with the build settings filled in (JPush's app key and channel).
sed -e "s|\${JPUSH_APPKEY}|${JPUSH_APPKEY:-}|" -e "s|\${JPUSH_CHANNEL}|${JPUSH_CHANNEL:-developer-default}|" \
  "$root/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" -I "$framework" \
  "${res_dirs[@]}" -A "$target/assets" \
  -J "$target/generated-sources/r" --extra-packages "$extra_packages" \
  -F "$target/resources.apk"

# The tests' apk: the same, but its capacitor.config.json trusts a key pair made here for the
# Web update tests and names their mock server (only a debuggable app takes it).
[ -f "$target/webupdate-test-key.pem" ] || openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 \
  -out "$target/webupdate-test-key.pem" 2>/dev/null
public_key=$(openssl pkey -in "$target/webupdate-test-key.pem" -pubout | grep -v -- ----- | tr -d '\n')
rm -rf "$target/test-assets" && cp -r "$target/assets" "$target/test-assets"
sed -i -e "s|\"publicKey\": \"\"|\"publicKey\": \"$public_key\"|" \
  -e 's|"mockServerUrl": ""|"mockServerUrl": "http://127.0.0.1:47823"|' "$target/test-assets/capacitor.config.json"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" -I "$framework" \
  "${res_dirs[@]}" -A "$target/test-assets" -F "$target/test-resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/test-resources.apk
android_merged_manifest=$target/AndroidManifest.xml
android_custom_package=com.lanlevio.tfun.box
PROPS
