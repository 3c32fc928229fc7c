#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that Maven resolved
# (their classes into the class folders, their res/ for aapt), links every resource with
# Debian's aapt v1 against framework-res.apk, writes R for the app and the libraries and the
# resource package Robolectric loads (binary resource mode).
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
aars=$out/aar
mkdir -p "$aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
tr ':' '\n' < "$out/aars-main.txt" | sed '/^$/d' | sort -u > "$aars/main.list"
tr ':' '\n' < "$out/aars-all.txt" | sed '/^$/d' | sort -u > "$aars/all.list"
resargs=() packages=()
while read -r aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if grep -qxF "$aar" "$aars/main.list"; then classes=$out/classes; else classes=$out/test-classes; fi
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" && rm -rf "$classes/META-INF"
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 reads resources written for aapt2 after these textual fixes.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  grep -qxF "$aar" "$aars/main.list" || continue
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < "$aars/all.list"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" -S "$base/src/main/res" "${resargs[@]}" \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$out/resources.ap_" "$base/src/main/AndroidManifest.xml" \
  > "$out/test-classes/com/android/tools/test_config.properties"
