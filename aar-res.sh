#!/bin/bash
# Build step (adapted from the shared recipe). Runs inside `mvn` (exec-maven-plugin, phase generate-sources), from the project root.
# Input: target/aars.txt, the ':'-separated list of resolved .aar files written by
# dependency:build-classpath (includeTypes=aar), in Maven's dependency order.
# 1. unpacks each AAR into target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes,
#    so kotlinc, javac and surefire all see the library classes (target/classes is on every class path);
# 2. runs aapt (v1) over the app's res + every AAR's res -> R.java (app + library packages) and resources.ap_;
# 3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
set -euo pipefail
T=target
FW=${FW:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_dirs=() pkgs=()
# library classes unpacked by the previous run: remove them first, so a changed version leaves nothing stale
if [ -f "$T/aar-classes.txt" ]; then (cd "$T/classes" && xargs -d '\n' rm -f < ../aar-classes.txt); fi
: > "$T/aar-classes.txt"
IFS=: read -r -a aars < "$T/aars.txt" || true   # no trailing newline -> read returns 1
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  d="$T/aar/$(basename "$aar" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes" && unzip -Z1 "$j" | grep -v '/$' >> "$T/aar-classes.txt"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 predates two forms found in newer AARs' values XML: <id name=".."/> and
    # <attr format=".." name="android:.."/> (a format on a framework attr = "already defined")
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
      's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g; s{<attr\b[^>]*?\bname="(android:[^"]+)"[^>]*?/>}{<attr name="$1"/>}g' {} +
    res_dirs+=("$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
done
rm -f "$T/classes/module-info.class"
# aapt v1 fails on a layout's @id/x that is declared (@+id/x) further down or in another file: declare every id up front
mkdir -p "$T/aar-ids/values"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "${res_dirs[@]}" | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/aar-ids/values/ids.xml"
res_dirs+=("$T/aar-ids")
res_args=(); for r in "${res_dirs[@]}"; do res_args+=(-S "$r"); done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"
B=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=$APP_PKG
PROPS
