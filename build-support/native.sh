#!/usr/bin/env bash
# Builds the native stand-ins in stubs/native (libwebrtc.so, libgstreamer_android.so) into $TARGET/native
# with gcc and the JDK's JNI headers; tests find them through java.library.path.
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}"
JDK=${JDK_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
OUT=$TARGET/native
mkdir -p "$OUT"
for src in "$BASEDIR"/stubs/native/*.c; do
  lib=$OUT/lib$(basename "$src" .c).so
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$lib" "$src" -lpthread
  fi
done
