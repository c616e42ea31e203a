#!/bin/bash
# Unpacks the AAR dependencies copied to target/aar, puts their classes on the class path and
# links their resources with the app's through aapt, giving R classes and target/resources.ap_.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res=(); pkgs=()
for aar in target/aar/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "../$(basename "$aar")")
  [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    # aapt reads ids declared as <item type="id">, not the shorter <id> tag.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}"):com.renberen.feedback" -F target/resources.ap_
