#!/usr/bin/env bash
# Called by the pom (generate-sources): unpacks the AARs that Maven copied into target/aars and
# target/test-aars (their classes into target/classes or target/test-classes), then runs aapt over
# src/main/res and the AARs' res, giving R classes and the resources .ap_ that Robolectric reads.
set -euo pipefail
framework_res="$1"
t=target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack() { # aar, folder for its classes (done once per AAR, so later builds keep what was compiled)
  local name dir
  name=$(basename "$1" .aar); dir="$t/aar/$name"
  [ -d "$dir" ] && return
  mkdir -p "$dir"; (cd "$dir" && jar xf "$OLDPWD/$1")
  (cd "$2" && { [ -f "$OLDPWD/$dir/classes.jar" ] && jar xf "$OLDPWD/$dir/classes.jar"; \
     for j in "$OLDPWD/$dir"/libs/*.jar; do [ -f "$j" ] && jar xf "$j"; done; true; })
  rm -rf "$2/META-INF"
}
for a in "$t"/aars/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

# R for the app, ru.brilalin and each AAR's package (not dm7 zxing's: its R.java is in the tree)
packages=ru.brilalin:com.redmadrobot.view
res_args=(-S src/main/res)
for a in "$t"/aars/*.aar; do
  dir="$t/aar/$(basename "$a" .aar)"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != me.dm7.barcodescanner.zxing ] && packages="$packages:$pkg"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -I "$framework_res" -J "$t/generated-sources/r" \
  --extra-packages "$packages" -F "$t/resources.ap_"

root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=ru.brilalin.audit
PROPS
