#!/usr/bin/env bash
# Does what Gradle + AGP would, for `mvn test` (run by exec-maven-plugin in generate-sources):
# Cordova framework sources from npm, AAR classes, R.java + resource APK (aapt v1), the native
# stand-in of libresproxy. Expects dependency:copy-dependencies to have put every AAR in $T/aar.
set -euo pipefail
cd "$(dirname "$0")"
T="${T:-target}"
CORDOVA_ANDROID_VERSION="${CORDOVA_ANDROID_VERSION:-10.1.2}"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

# 1. cordova-android's framework sources, from the npm registry
if [ ! -d "$T/cordova/package/framework/src" ]; then
  mkdir -p "$T/cordova"
  (cd "$T/cordova" && npm pack --silent "cordova-android@$CORDOVA_ANDROID_VERSION" >/dev/null &&
     tar xzf "cordova-android-$CORDOVA_ANDROID_VERSION.tgz" package/framework/src)
fi

# 2. unpack each AAR; aapt v1 does not know aapt2's <id name=".."/> shorthand
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    fi
  fi
done

# 3. their classes onto the compile and test class path
for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
done

# 4. resources: app res first, each AAR's res as an overlay; R.java for the app and each AAR package
res_args=(); pkgs=()
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_"

# 5. the native stand-in of libresproxy, built by the host gcc (x86_64 or aarch64 alike)
JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$T/native"
if [ -f stubs/resproxy/resproxy.c ]; then
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libresproxy.so" stubs/resproxy/resproxy.c
fi
