#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR dependency to target/aars. Puts the AARs' classes into target/classes,
# builds the R classes and the binary resource package with Debian's aapt, and tells
# Robolectric where they are. Needs: aapt, android-framework-res, unzip, javac.
set -eu
B=$(pwd)/target; A=$B/aars; FW=/usr/share/android-framework-res/framework-res.apk
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
APP=$(pkg src/main/AndroidManifest.xml); RES=; PKGS=
for aar in "$A"/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$B/classes"; fi
  done
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS $(pkg "$d/AndroidManifest.xml")"
done
rm -f "$B/classes/module-info.class"  # else surefire would use the module path
# Play services' ModuleInstall fails without the Play services app: stubs/ stands in for it.
rm -rf "$B/classes/com/google/android/gms/common/moduleinstall"

# aapt 1 (Android 10) predates some resource syntax of newer AARs, and its framework-res is
# API 29. So: drop -v30+ resource dirs; allow forward @id references; inline <macro>s; spell
# out <id> and fraction <dimen>s; drop formats given to android: attrs; and in place of
# android:lStar (API 31) declare a local attr android_lStar, which keeps the R field
# ColorStateListItem_android_lStar that androidx.core reads.
find "$A" -type d -path '*/res/*-v3[0-9]' -prune -exec rm -rf {} +
find "$A" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
find "$A" -path '*/res/values*' -name '*.xml' -exec sed -n -E \
  's#.*<macro name="([^"]*)">([^<]*)</macro>.*#s|@macro/\1([<"])|\2\\1|g#p' {} + > "$B/macros.sed"
grep -rl --include='*.xml' '@macro/' "$A" | xargs -r sed -i -E -f "$B/macros.sed"
find "$A" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e '/<macro /d' \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +

# With several -S the first wins: the app's res, then the libraries'.
G=$B/generated-sources/r; rm -rf "$G"; mkdir -p "$G"
ASSETS=; if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS -I "$FW" \
  -J "$G" -F "$B/resources.ap_"
# Library code reads its own R (androidx.appcompat.R$attr...). Instead of aapt --extra-packages
# (a full copy of R per library: slow and huge), each library's R$type extends the app's R$type:
# the JVM (and kotlinc) resolve static fields through superclasses.
R=$G/$(echo "$APP" | tr . /)/R.java
sed -i 's/^    public static final class \([a-z]*\) {/    public static class \1 {/' "$R"
TYPES=$(sed -n 's/^    public static class \([a-z]*\) {.*/\1/p' "$R")
for p in $(echo "$PKGS" | tr ' ' '\n' | grep . | sort -u | grep -vx "$APP"); do
  mkdir -p "$G/$(echo "$p" | tr . /)"
  { echo "package $p; public final class R {"
    for t in $TYPES; do echo "  public static class $t extends $APP.R.$t {}"; done
    echo "}"; } > "$G/$(echo "$p" | tr . /)/R.java"
done
${JAVA_HOME:+$JAVA_HOME/bin/}javac -nowarn -encoding UTF-8 -d "$B/classes" $(find "$G" -name '*.java')

mkdir -p "$B/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$(pwd)/src/main/AndroidManifest.xml" "$B/resources.ap_" "$APP" \
  > "$B/test-classes/com/android/tools/test_config.properties"
