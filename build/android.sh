#!/usr/bin/env bash
# The Android build steps Maven has no plugin for (run by pom.xml in generate-sources):
# unpack the AARs, put their classes in one folder, link every resource with Debian's aapt
# (R.java for the app and each library, target/resources.ap_), and tell Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "android.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$out/aar-unpacked" "$out/aar-classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S src/main/res -S stubs/res)
packages=()
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  if [ ! -f "$dir.done" ]; then
    unzip -qo "$aar" -d "$dir"
    # aapt (API 29) does not know the values tag <id name="x"/>.
    grep -rlZ '<id ' "$dir/res" 2>/dev/null | xargs -0r perl -pi -e 's/<id(\s+name="[^"]*")\s*\/>/<item type="id"$1\/>/g' || true
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out/aar-classes"
    done
    touch "$dir.done"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com\.tech\.neurostore$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.tech.neurostore
EOF
