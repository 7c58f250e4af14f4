#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs listed in target/aars.txt, puts their
# classes into target/classes, and compiles the app's res with the AARs' res through Debian's aapt into
# target/resources.ap_ plus the library R classes. The app's own R.java is hand-kept in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/aapt
rm -rf "$target/aars" "$target/aapt-gen" "$gen"
mkdir -p "$target/aars" "$target/aapt-gen" "$gen" "$target/classes"

res_args=()
packages=()
IFS=":" read -r -a aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  dir="$target/aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || true
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads less than the newer tools: declare ids as items, drop formats on android: attrs,
    # and let layouts create the ids they use before declaring them.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$pkg")
  fi
done

extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$target/aapt-gen" -F "$target/resources.ap_"

# The library R classes go to the compile; the app's aapt-made R.java is set aside.
rm -f "$target/aapt-gen/pe/cyvorio/rindeboleta/R.java"
cp -r "$target/aapt-gen/." "$gen/"
