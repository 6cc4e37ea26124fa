#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:copy-dependencies copied
# every (transitive) aar to target/aar-files/.
#  1. unpacks each aar into target/aars/<g.a-v>/ and puts its classes.jar (+ libs/*.jar) into target/classes,
#     which is on the javac, kotlinc and surefire classpath
#  2. makes the aar res/ digestible for aapt v1 (tools/sanitize-res.py)
#  3. runs Debian's aapt (API 29) over app res + every aar's res -> R.java for the app and every aar package,
#     binary resources target/resources.ap_
#     - the app's R.java goes to target/generated-sources/r (a source root: Kotlin/Java code uses it)
#     - the aar packages' R.java are compiled here straight into target/classes (huge, rarely change)
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources without AGP)
# Steps 1-3 are skipped when nothing changed since the last run.
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3; API=${4:-29}
AARS=$TARGET/aars
CLASSES=$TARGET/classes
RDIR=$TARGET/generated-sources/r
RLIB=$TARGET/generated-sources/r-libs
MANIFEST=$BASE/src/main/AndroidManifest.xml
APK=$TARGET/resources.ap_
STAMP=$CLASSES/.android-resources.stamp
mkdir -p "$CLASSES" "$RDIR" "$AARS" "$TARGET/test-classes/com/android/tools"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$app_pkg
EOF

if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -f "$RDIR/${app_pkg//.//}/R.java" ] && \
   [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/assets" "$MANIFEST" "$TARGET/aar-files" "$BASE/tools" -newer "$STAMP" -print -quit)" ]; then
  echo "android-resources: up to date"; exit 0
fi

# 1. unpack aars, classes into target/classes
for f in "$TARGET"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  if [ ! -d "$AARS/$n" ] || [ "$f" -nt "$AARS/$n" ] || [ ! -f "$STAMP" ]; then
    rm -rf "$AARS/$n"; mkdir -p "$AARS/$n"
    unzip -qo "$f" -d "$AARS/$n" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    for j in "$AARS/$n/classes.jar" "$AARS/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
  fi
done

# 2. AAPT2-era resources -> aapt v1
if [ "${SANITIZE:-1}" = 1 ]; then python3 "$BASE/tools/sanitize-res.py" "$AARS" "$API"; else mkdir -p "$TARGET/generated-res"; fi

res_args=(-S "$BASE/src/main/res" -S "$TARGET/generated-res")
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  fi
done
# the app's own code also imports its R under these packages
app_extra=(com.lanmetra.thechurchapp.resources com.lanmetra.thechurchapp.app)
extra=$(printf '%s\n' "${pkgs[@]}" "${app_extra[@]}" | sort -u | paste -sd: -)

# 3. aapt
rm -rf "$RDIR" "$RLIB"; mkdir -p "$RDIR" "$RLIB"
echo "aapt package ... (${#pkgs[@]} library packages)"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" \
  -J "$RLIB" --extra-packages "$extra" \
  -F "$APK"
# stand-in attr names of sanitize-res.py -> field names the aar bytecode expects
grep -rl '__compat' "$RLIB" | xargs -r sed -i -E 's/_android_([A-Za-z]+)__compat\b/_android_\1/g' || true
for p in "$app_pkg" "${app_extra[@]}"; do
  app_r=${p//.//}/R.java
  mkdir -p "$RDIR/$(dirname "$app_r")"; mv "$RLIB/$app_r" "$RDIR/$app_r"
done
find "$RLIB" -name R.java > "$TARGET/r-libs.txt"
javac -nowarn -proc:none --release 17 -encoding UTF-8 -d "$CLASSES" @"$TARGET/r-libs.txt"
touch "$STAMP"
echo "android-resources: R for $app_pkg + $(wc -l < "$TARGET/r-libs.txt") library packages, $APK"
