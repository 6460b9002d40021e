#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml); args: <app package> <basedir> <build dir>.
# maven-dependency-plugin has already copied every AAR to <build dir>/aar/main (compile/runtime scope)
# and <build dir>/aar/test (test scope) in initialize. This script:
#  1. unzips each AAR and puts its classes.jar (+ libs/*.jar) into target/classes, test-only AARs into
#     target/test-classes: the output directories are on kotlinc's, javac's and surefire's class paths;
#  2. runs Debian's aapt once: R.java for the app package and for every library package whose AAR has a
#     non-empty R.txt (--extra-packages), and the resource APK target/resources.ap_ (app res + all AAR res,
#     linked against Debian's framework-res.apk, API 29);
#  3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes;
#  4. copies src/main/java, less the files listed in tools/left-out.txt (one path a line, files that do not
#     compile yet), to target/app-src, the pom's source directory.
set -euo pipefail
PKG=$1 BASE=$2 T=$3

rm -rf "$T/app-src"
mkdir -p "$T/app-src"
(cd "$BASE" && find src/main/java -type f | sort) |
  grep -vxF -f <(sed -e 's/[[:space:]]*$//' -e '/^#/d' -e '/^$/d' "$BASE/tools/left-out.txt" 2>/dev/null; echo /dev/null) |
  while IFS= read -r f; do
    mkdir -p "$T/app-src/$(dirname "${f#src/main/java/}")"
    cp "$BASE/$f" "$T/app-src/${f#src/main/java/}"
  done
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-build.sh: needs Debian's aapt and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

GEN=$T/generated-sources/aapt
rm -rf "$T/aar/x" "$GEN"
mkdir -p "$T/aar/x" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
pkgs=()
for scope in main test; do
  [ -d "$T/aar/$scope" ] || continue
  dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes
  while IFS= read -r aar; do
    d=$T/aar/x/$scope/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt (v1) predates the <id name=".."/> shorthand found in aapt2-built AARs
      { grep -rlZ '<id name=' "$d/res" || true; } |
        xargs -0r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
      # framework-res.apk is API 29 and lacks android:attr/lStar (API 31), declared in androidx.core's
      # <declare-styleable name="ColorStateListItem">: drop it there (aliased again in R.java below)
      { grep -rlZ 'name="android:lStar"' "$d/res" || true; } |
        xargs -0r sed -i '/<attr name="android:lStar"\/>/d'
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done < <(find "$T/aar/$scope" -name '*.aar' | sort)
done

extra=$(IFS=:; echo "${pkgs[*]}")
# -S order is priority: the app's res first, then the AARs'; --auto-add-overlay lets later dirs add resources.
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$T/resources.ap_"

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar: point it at
# the index of the app-namespace lStar attribute of the same styleable (same meaning, API 29 has no android:lStar)
find "$GEN" -name R.java -print0 | xargs -0 sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'

# Robolectric (4.18.1: DefaultManifestFactory) reads these three keys; binary resources come from the APK
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
