#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path,
# and runs aapt to make R for the app and for each library, plus the resource table Robolectric reads.
set -e
cd "$1"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
packages=""
res=""
for f in $T/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$f")
  fi
  if [ -f "$dir/classes.jar" ]; then
    (cd $T/classes && jar xf "../../$dir/classes.jar")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages="$packages${packages:+:}$pkg"
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
rm -rf $T/classes/META-INF
assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$packages"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lanvelix.iot.ccs
PROPS
