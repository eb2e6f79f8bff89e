#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) as:
#   android-prep.sh BASEDIR TARGET PACKAGE NOTBUILT [JOIN]
# 0. links every source under src/main/java into TARGET/src-build, less those listed in NOTBUILT
#    (the pom's notBuilt) that JOIN (-Djoin) doesn't name: javac and Kotlin compile that tree
# 1. unpacks the AARs that maven-dependency-plugin copied to TARGET/aar/{main,test}:
#    classes.jar + libs/*.jar -> TARGET/classes (main) or TARGET/test-classes (test-only AARs)
# 2. aapt (v1, Debian) merges src/main/res with the AARs' res/ and writes R.java for PACKAGE and for
#    every AAR package whose code reads its own R, plus TARGET/resources.ap_ for Robolectric
# 3. writes Robolectric's com/android/tools/test_config.properties
set -euo pipefail
base=$1 out=$2 pkg=$3 notbuilt=${4:-} join=${5:-}
rm -rf "$out/src-build"; mkdir -p "$out/src-build"
skip=$(comm -23 <(printf '%s\n' $notbuilt | sort -u) <(printf '%s\n' $join | sort -u))
(cd "$base/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) |
  comm -23 - <(printf '%s\n' $skip) | while read -r f; do
    mkdir -p "$out/src-build/$(dirname "$f")"; ln -s "$base/src/main/java/$f" "$out/src-build/$f"
  done
fw=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res (API 29)
command -v aapt >/dev/null && [ -f $fw ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
x=$out/aar/x gen=$out/generated-sources/r
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  d=$x/$(basename "$aar" .aar); unzip -q -o "$aar" -d "$d"
  case $aar in */aar/test/*) cls=$out/test-classes ;; *) cls=$out/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$cls"; fi
  done
  [ "$cls" = "$out/classes" ] && [ -d "$d/res" ] || continue
  # aapt2-era syntax that aapt v1 rejects: <id name=..>, format= on android: attrs, forward @id/ refs
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  n=$(unzip -p "$d/classes.jar" | grep -ac "${p//.//}/R\\$" || true)
  if [ "$n" -gt 0 ]; then pkgs+=("$p"); fi
done
rm -f "$out/classes/META-INF/MANIFEST.MF" "$out/test-classes/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$fw" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
