#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml), after maven-dependency-plugin
# copied every AAR of the resolved graph into target/aar/main (compile scope) and
# target/aar/all (compile + test scope).
#
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (test-only AARs, e.g. androidx.test:monitor from Robolectric: into target/test-classes),
#     so kotlinc, javac and surefire all see them;
#  2. runs aapt over src/main/res plus every AAR's res/ (overlays) against the API-29
#     framework-res.apk: R.java for the app package, for every AAR package that has
#     resources and for EXTRA_PACKAGES -> target/generated-sources/r, and the packaged
#     resources -> target/resources.ap_;
#  3. writes com/android/tools/test_config.properties (the file the Android Gradle plugin
#     writes for includeAndroidResources) so that Robolectric loads that .ap_ and manifest.
#
# Needs: bash, aapt and framework-res.apk (apt-get install aapt android-framework-res),
# unzip or the JDK's jar tool.
set -euo pipefail

: "${BASEDIR:?BASEDIR not set}" "${TARGET:?TARGET not set}" "${APP_PACKAGE:?APP_PACKAGE not set}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PACKAGES=${EXTRA_PACKAGES:-}
MANIFEST=${MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}
APP_RES=${APP_RES:-$BASEDIR/src/main/res}
APP_ASSETS=${APP_ASSETS:-$BASEDIR/src/main/assets}
STUB_RES=${STUB_RES:-$BASEDIR/stubs/res}   # resources of the stood-in libraries (dji.ux, dji.ux.beta.map)

die() { echo "android-res.sh: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null 2>&1 || die "'$AAPT' not found (apt-get install aapt android-framework-res)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing (apt-get install android-framework-res)"
[ -f "$MANIFEST" ] || die "$MANIFEST missing"

# extract ZIP DEST [TOP-LEVEL-NAME...]: whole archive, or only those files/folders;
# uses unzip when present, else the JDK's jar tool (both leave out names that are absent)
extract() {
  local zip=$1 dest=$2 e; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null 2>&1; then
    local pats=()
    for e in "$@"; do pats+=("$e" "$e/*"); done
    # exit code 11 only says that some of the names are not in the archive
    unzip -q -o "$zip" "${pats[@]}" -d "$dest" 2>/dev/null || { local rc=$?; [ $rc -eq 11 ] || die "unzip $zip: exit $rc"; }
  else
    (cd "$dest" && jar xf "$zip" "$@")
  fi
}

# lists the files (not folders) of a jar
jar_files() {
  if command -v unzip >/dev/null 2>&1; then unzip -Z1 "$1"; else jar tf "$1"; fi | { grep -v '/$' || true; }
}

# does DIR/classes.jar read PKG.R? (without unzip: assume so when its R.txt is not empty)
reads_own_r() {
  local jar=$1/classes.jar
  [ -f "$jar" ] || return 1
  if command -v unzip >/dev/null 2>&1; then
    [ "$(unzip -p "$jar" | grep -acF "${2//.//}/R\$" || true)" != 0 ]
  else
    [ -s "$1/R.txt" ]
  fi
}

AAR_MAIN=$TARGET/aar/main
AAR_ALL=$TARGET/aar/all
EXPLODED=$TARGET/aar/exploded
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes
GEN=$TARGET/generated-sources/r
ASSETS=$TARGET/merged-assets
AP=$TARGET/resources.ap_
CONF=$TARGET/generated-test-resources/robolectric/com/android/tools/test_config.properties

# Up to date? Same AAR set (names + sizes), same settings, no newer app res/manifest/assets/script.
# The copied .aar files are removed at the end of every run, so that a dependency dropped from
# the POM also drops out here (maven-dependency-plugin never deletes stale copies).
STAMP=$TARGET/aar/android-res.stamp
signature=$( { printf '%s\n' "$APP_PACKAGE" "$EXTRA_PACKAGES" "$FRAMEWORK_RES" "$AAPT" "$MANIFEST" "$APP_RES"
               cd "$TARGET/aar" && find main all -name '*.aar' -printf '%p %s\n' 2>/dev/null | sort; } )
clean_copies() { rm -f "$AAR_MAIN"/*.aar "$AAR_ALL"/*.aar; }
if [ -f "$STAMP" ] && [ -f "$AP" ] && [ -f "$CONF" ] && [ -d "$GEN" ] \
   && [ "$(cat "$STAMP")" = "$signature" ] \
   && [ -z "$(find "$MANIFEST" "$APP_RES" "$APP_ASSETS" "${BASH_SOURCE[0]}" $([ -d "$STUB_RES" ] && echo "$STUB_RES") -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  clean_copies
  echo "android-res.sh: up to date"
  exit 0
fi

rm -rf "$EXPLODED" "$GEN" "$ASSETS" "$AP" "$STAMP"
# forget the classes a previous run unpacked (an AAR may have been dropped or changed version)
LISTING=$TARGET/aar/unpacked-classes.txt
if [ -f "$LISTING" ]; then
  while IFS= read -r f; do rm -f "$f"; done < "$LISTING"
  rm -f "$LISTING"
fi
mkdir -p "$EXPLODED" "$GEN" "$ASSETS" "$CLASSES" "$TEST_CLASSES" "$(dirname "$CONF")"
[ -d "$APP_ASSETS" ] && cp -R "$APP_ASSETS/." "$ASSETS/"

res_args=(-S "$APP_RES")
[ -d "$STUB_RES" ] && [ -n "$(ls -A "$STUB_RES")" ] && res_args+=(-S "$STUB_RES")
packages=()

unpack_aar() {   # unpack_aar FILE.aar CLASS_DIR WITH_RES
  local aar=$1 classdir=$2 with_res=$3 name dir pkg
  name=$(basename "$aar" .aar)
  dir=$EXPLODED/$name
  extract "$aar" "$dir" classes.jar libs res assets AndroidManifest.xml R.txt
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    extract "$j" "$classdir"
    jar_files "$j" | sed "s|^|$classdir/|" >> "$LISTING"
  done
  rm -f "$classdir/META-INF/MANIFEST.MF"
  [ "$with_res" = yes ] || return 0
  [ -d "$dir/assets" ] && cp -R "$dir/assets/." "$ASSETS/"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2 accepts a format on a framework attr re-declared in a styleable
    # (<attr format="dimension" name="android:translationX"/>, constraintlayout 2.x);
    # aapt (v1) stops with 'Attribute "android:..." has already been defined'. Drop it.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
      -e 's/(<attr) format="[^"]*" (name="android:[^"]*")/\1 \2/g' \
      -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    res_args+=(-S "$dir/res")
    [ -n "$pkg" ] && packages+=("$pkg")
  elif [ -n "$pkg" ] && reads_own_r "$dir" "$pkg"; then
    packages+=("$pkg")     # no res of its own, but its code reads its (transitive) R
  fi
  return 0
}

shopt -s nullglob
for aar in "$AAR_MAIN"/*.aar; do
  unpack_aar "$aar" "$CLASSES" yes
done
for aar in "$AAR_ALL"/*.aar; do
  [ -f "$AAR_MAIN/$(basename "$aar")" ] && continue      # already on the main class path
  unpack_aar "$aar" "$TEST_CLASSES" no
done

IFS=: read -r -a extra <<< "$EXTRA_PACKAGES"
extra_packages=$(printf '%s\n' "${packages[@]}" "${extra[@]}" | grep -v '^$' | grep -vxF "$APP_PACKAGE" | sort -u | paste -sd: -)

"$AAPT" package -f --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  -A "$ASSETS" \
  --custom-package "$APP_PACKAGE" \
  ${extra_packages:+--extra-packages "$extra_packages"} \
  -m -J "$GEN" \
  -F "$AP"

cat > "$CONF" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$AP
android_custom_package=$APP_PACKAGE
EOF
printf '%s\n' "$signature" > "$STAMP"
clean_copies
echo "android-res.sh: $(( ${#res_args[@]} / 2 )) res dirs, R for $APP_PACKAGE${extra_packages:+:$extra_packages} -> $AP"
