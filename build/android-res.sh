#!/usr/bin/env bash
# Pre-compile step for an Android library built by Maven without the Android SDK.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has
# copied every AAR dependency to $OUT/aar-files/<groupId>.<artifactId>.aar (test-scope
# ones to $OUT/aar-files-test/).
#  0. unpacks each AAR to $OUT/aars/<groupId>.<artifactId>/;
#  1. puts each AAR's classes.jar (and libs/*.jar) into $OUT/classes, so they are on
#     the Kotlin/javac compile class path and the Surefire test class path (test-scope
#     AARs into $OUT/test-classes);
#  2. links src/main/res + every AAR's res with Debian's aapt (v1) against
#     framework-res.apk into $OUT/resources.ap_ (binary resources for Robolectric) and
#     R.java for this library's package; then writes R.java for every AAR package
#     that has resources (from the AAR's R.txt and the ids aapt assigned);
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?build dir}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
AARS="$OUT/aars"; GEN="$OUT/generated-sources/aapt"; CLASSES="$OUT/classes"
CFG_DIR="$OUT/test-classes/com/android/tools"

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# 0. unpack AARs (fresh each run, so a changed dependency set leaves nothing stale);
#    remember which class dir each one's classes go to
rm -rf "$AARS"; mkdir -p "$AARS"
declare -A CLASS_DIR=()
for f in "$OUT"/aar-files/*.aar "$OUT"/aar-files-test/*.aar; do
  [ -f "$f" ] || continue
  name=$(basename "$f" .aar); d="$AARS/$name"
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  case "$f" in */aar-files-test/*) CLASS_DIR[$name]="$OUT/test-classes" ;; *) CLASS_DIR[$name]="$CLASSES" ;; esac
done

# AARs are made by aapt2, whose values syntax aapt v1 partly rejects. Rewrite:
#  - <attr format="dimension" name="android:translationZ"/> inside a declare-styleable
#    (constraintlayout 2.1): v1 says 'Attribute "android:translationZ" has already been
#    defined'; aapt2 ignores the format of a framework attr there, so drop it;
#  - <id name="x"/> (lifecycle 2.3, savedstate 1.1): v1 says 'Found tag id where item
#    is expected'; write it as <item type="id" name="x"/>.
find "$AARS" -path '*/res/values*/*.xml' -type f -print0 | xargs -0 -r perl -pi -e '
  s/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/<attr name="$1"/g;
  s/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/<attr name="$1"/g;
  s/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;'

# 1. AAR classes.jar (+ libs/*.jar) -> target/classes, test-scope ones -> target/test-classes
for name in "${!CLASS_DIR[@]}"; do
  mkdir -p "${CLASS_DIR[$name]}"
  for jar in "$AARS/$name/classes.jar" "$AARS/$name"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "${CLASS_DIR[$name]}"
  done
done

# aapt2 lets a layout use @id/x before the @+id/x that declares it (material 1.4's
# material_clock_period_toggle.xml); v1 says 'No resource found that matches the given
# name'. Declare every id listed in the AARs' R.txt up front, in one more res dir.
IDS="$OUT/aapt-ids/res/values"; rm -rf "$OUT/aapt-ids"; mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  cat "$AARS"/*/R.txt 2>/dev/null | awk '$2=="id"{print $3}' | sort -u | sed 's|.*|    <item type="id" name="&"/>|'
  echo '</resources>'; } > "$IDS/aar_ids.xml"

# 2. aapt: own res first (highest priority), then every AAR res dir
res_args=()
[ -d "$BASE/src/main/res" ] && res_args+=(-S "$BASE/src/main/res")
res_args+=(-S "$OUT/aapt-ids/res")
for aar in "$AARS"/*/; do
  [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ] && res_args+=(-S "${aar}res")
done
rm -rf "$GEN" "$OUT/aapt-symbols"; mkdir -p "$GEN" "$OUT/aapt-symbols"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" \
  -J "$GEN" --output-text-symbols "$OUT/aapt-symbols" -F "$OUT/resources.ap_"

# R.java for each AAR package that has resources: only the symbols in that AAR's R.txt
# (as the Android Gradle plugin does), with the ids aapt just assigned. aapt's own
# --extra-packages would copy every symbol into every package (60+ MB of Java).
ALL_SYMBOLS="$OUT/aapt-symbols/R.txt"
for aar in "$AARS"/*/; do
  [ -s "${aar}R.txt" ] || continue
  pkg=$(manifest_package "${aar}AndroidManifest.xml")
  [ -n "$pkg" ] && [ ! -f "$GEN/${pkg//.//}/R.java" ] || continue
  mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    { k = $2 " " $3
      if (!(k in val)) next  # symbol of a dependency version not in this build
      if (seen[k]++) next
      if (!($2 in n)) order[++ntypes] = $2
      line[$2, ++n[$2]] = "    public static final " jt[k] " " $3 " = " val[k] ";" }
    END {
      print "/* generated by android-res.sh from R.txt */"; print "package " pkg ";"
      print "public final class R {"; print "  private R() {}"
      for (i = 1; i <= ntypes; i++) { t = order[i]
        print "  public static final class " t " {"; print "    private " t "() {}"
        for (j = 1; j <= n[t]; j++) print line[t, j]
        print "  }" }
      print "}" }' "$ALL_SYMBOLS" "${aar}R.txt" > "$GEN/${pkg//.//}/R.java"
done

# 3. Robolectric build-system properties (binary resources)
mkdir -p "$CFG_DIR"
cat > "$CFG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$(manifest_package "$MANIFEST")
PROPS
