#!/bin/bash
# Compiles the app's resources with the AARs' resources into R.java files and resources.ap_.
set -e
T=$1; cd "$(dirname "$0")/.."
for f in "$T"/aar-files/*.aar; do n=$(basename "$f" .aar); [ -d "$T/aar/$n" ] || { mkdir -p "$T/aar/$n"; (cd "$T/aar/$n" && jar xf "$f"); }; done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=""; PK="lib.feedback.shared.core"
for d in "$T"/aar/*; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); PK="$PK:$p"
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PK" -A src/main/assets -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.lg.avaliacaoorganicaapp
P
