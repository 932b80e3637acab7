#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, makes R and the resource APK with aapt, and builds the native
# stand-ins. Arguments: the JDK's home (for the JNI headers) and framework-res.apk.
set -euo pipefail
java_home=$1 framework=$2
t=target
mkdir -p $t/classes $t/test-aar-classes $t/aar-res $t/native $t/generated-sources/r $t/r-new

explode() { # aar, classes folder
  local name; name=$(basename "$1" .aar)
  [ -e "$t/aar-res/$name.done" ] && return 0
  rm -rf "$t/aar-tmp" && mkdir -p "$t/aar-tmp" && unzip -qo "$1" -d "$t/aar-tmp"
  [ -f "$t/aar-tmp/classes.jar" ] && unzip -qo "$t/aar-tmp/classes.jar" -d "$2" -x 'META-INF/*'
  [ -d "$t/aar-tmp/res" ] && [ "$2" = "$t/classes" ] && mv "$t/aar-tmp/res" "$t/aar-res/$name"
  touch "$t/aar-res/$name.done"
}
for a in $t/aars/main/*.aar; do explode "$a" $t/classes; done
for a in $t/aars/test/*.aar; do [ -e "$t/aars/main/$(basename "$a")" ] || explode "$a" $t/test-aar-classes; done

res=(-S src/main/res)
for d in $t/aar-res/*/; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:com.xiaomi.passport \
  -J $t/r-new -F $t/resources.ap_
(cd $t/r-new && find . -name R.java) | while read -r f; do # copy only what changed, or javac rebuilds everything
  cmp -s "$t/r-new/$f" "$t/generated-sources/r/$f" || { mkdir -p "$(dirname "$t/generated-sources/r/$f")"; cp "$t/r-new/$f" "$t/generated-sources/r/$f"; }
done

for c in stubs/native/*.c; do
  lib=$t/native/lib$(basename "$c" .c).so
  [ "$lib" -nt "$c" ] || gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$lib" "$c"
done
