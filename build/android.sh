#!/bin/bash
# Run by Maven at generate-sources (pom.xml): unpacks the classes of the AARs that
# maven-dependency-plugin copied into target/aars, links their resources and the app's with
# Debian's aapt2 into R.java and resources.ap_, and writes the test_config.properties that
# Robolectric reads. Needs the Debian packages aapt, android-framework-res and unzip.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
classes=$target/classes
gen=$target/generated-sources/r
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work/res" "$classes" "$gen"

links=()
pkgs=()
for aar in "$target"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$work/x/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    # classes.jar and libs/*.jar (emoji2 has libs/repackaged.jar) go where every class path looks.
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$classes"
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$work/res/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$work/res/$n.zip"
    links+=(-R "$work/res/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# androidx.core uses android:attr/lStar (API 31), which the API 29 framework-res.apk lacks: a
# one-attribute package "android" declares it under its real id.
if [ ! -f "$work/lstar.apk" ]; then
  mkdir -p "$work/lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$work/lstar/AndroidManifest.xml"
  cat > "$work/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.zip"
  aapt2 link -x --allow-reserved-package-id --manifest "$work/lstar/AndroidManifest.xml" \
    "$work/lstar.zip" -o "$work/lstar.apk"
fi

rm -f "$work/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -I "$fw" -I "$work/lstar.apk" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${links[@]}" -R "$work/app.zip" --java "$gen" --extra-packages "$extra" \
  -o "$work/resources.ap_"

mkdir -p "$target/test-config/com/android/tools"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=com.mivenix
PROPS
