#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts: unpacks the AARs that
# maven-dependency-plugin copied into target/aars (classes onto the class path, res/ into aapt),
# makes R.java and the resource apk with Debian's aapt, and writes the file that tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
base=$(pwd)
t=$base/target
gen=$t/generated-sources/r
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$gen"

unpack() { # $1: main|test, $2: class output folder
  for aar in "$t/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
      done
    fi
  done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

res=(-S src/main/res)
for d in "$t"/aar/*/res; do
  if [ -d "$d" ]; then res+=(-S "$d"); fi
done
stamp=$gen/.stamp
if [ ! -e "$stamp" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml pom.xml "$t/aars" -newer "$stamp" -print -quit)" ]; then
  aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:com.bumptech.glide \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -J "$gen" -F "$t/resources.ap_"
  touch "$stamp"
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.jallevo.sarawakclub
PROPS
