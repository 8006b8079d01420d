#!/usr/bin/env bash
# Makes R.java (the app's package, the AARs' packages and the other-version packages com.obrovan and com.push)
# and the resources APK with Debian's aapt, and tells Robolectric where they are (test_config.properties).
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
t=$app/target
main=$root/src/main
fw=/usr/share/android-framework-res/framework-res.apk
aarres=$root/aars/target/aar-res
rm -rf "$t/generated-sources/r" "$t/aapt"
mkdir -p "$t/generated-sources/r" "$t/aapt/attrs/res/values" "$t/test-classes/com/android/tools"

# framework-res.apk is Android 10's: a tiny package "android" adds the newer attributes the AARs use
# (ids as in android-all 15).
cat > "$t/aapt/attrs/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$t/aapt/attrs/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$t/aapt/attrs/AndroidManifest.xml" -S "$t/aapt/attrs/res" -I "$fw" -F "$t/aapt/android-attrs.apk" \
  > "$t/aapt/attrs.log" 2>&1 || { cat "$t/aapt/attrs.log"; exit 1; }

res=(-S "$main/res")
for d in "$aarres"/*/res; do res+=(-S "$d"); done
packages=$(paste -sd: "$aarres/packages.txt"):com.obrovan:com.push
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$fw" -I "$t/aapt/android-attrs.apk" \
  "${res[@]}" "${assets[@]}" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages" \
  > "$t/aapt/aapt.log" 2>&1 || { cat "$t/aapt/aapt.log"; exit 1; }

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.obmenia.elisi.elisiwrapper
PROPS
