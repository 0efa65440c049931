#!/usr/bin/env bash
# Puts each AAR's classes on the class path, links the app's and the AARs' resources with aapt
# into target/resources.ap_ and compiles R for the app, the update module and each AAR that reads
# its own R. Run by Maven at generate-sources, after the AARs are copied to target/aar.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar-res; gen=target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" target/classes
res=(); packages=co.za.ralnerel.android_ralnerel_update
for aar in target/aar/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes neither <id name=".."/> nor a format on an android: attr in a styleable.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a "${package//.//}/R\\$" >/dev/null; then
    packages+=:$package
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_
javac -nowarn -d target/classes $(find "$gen" -name R.java)
