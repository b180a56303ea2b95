#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# the AARs to target/aar/{main,test}. It
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go to target/classes (main) or
#     target/test-classes (test-only AARs, e.g. androidx.test:monitor);
#  2. runs Debian's aapt over src/main/res plus every main AAR's res/ -> target/resources.ap_,
#     R.java for the app package and for each AAR's package (--extra-packages);
#  3. if the app ships its own R.java (src/main/java/<package>/R.java), pins every resource to
#     the id that file gives it (pin-ids.sh) and drops aapt's app R.java, so the shipped one
#     is compiled and agrees with the APK;
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target PKG=qsbk.app.ye
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "aar-res.sh: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/pinned-res"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=() PKGS=()
unpack() { # $1 = .aar, $2 = where its classes go
  local d=$T/aar-x/$(basename "$1" .aar) pkg
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  if [ "$2" = "$T/classes" ] && [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  fi
}
for f in "$T"/aar/main/*.aar; do if [ -f "$f" ]; then unpack "$f" "$T/classes"; fi; done
for f in "$T"/aar/test/*.aar; do   # test-scope AARs (androidx.test:monitor, espresso-idling-resource)
  if [ -f "$f" ] && [ ! -f "$T/aar/main/${f##*/}" ]; then unpack "$f" "$T/test-classes"; fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt_package() { aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  "$@" -S src/main/res "${RES[@]}" -I "$FW" ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/resources.ap_"; }
SHIPPED_R=src/main/java/${PKG//.//}/R.java
if [ -f "$SHIPPED_R" ]; then
  aapt_package                                        # pass 1: which resources exist
  bash ./pin-ids.sh "$SHIPPED_R" "$T/resources.ap_" "$T/pinned-res"
  aapt_package -S "$T/pinned-res" -m -J "$T/generated-sources/r"
  rm "$T/generated-sources/r/${PKG//.//}/R.java"      # the shipped one is compiled instead
else
  aapt_package -m -J "$T/generated-sources/r"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
P
