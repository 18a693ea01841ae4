#!/usr/bin/env bash
# usage: native.sh <project.basedir> <project.build.directory>   (run by exec-maven-plugin)
# Builds the JNI libraries for the host JVM with gcc and the JDK's JNI headers into
# target/native (java.library.path of the test runs): libfloodfill.so from src/main/jni (the
# project's own fill; on a device the NDK builds the same file) and libSuperpoweredAudio.so from
# stubs/superpowered (a silent stand-in for the outside audio engine).
set -euo pipefail
BASE="$1"; TARGET="$2"
JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
OUT="$TARGET/native"; mkdir -p "$OUT"
build() {  # $1 = library name, $2... = C sources
  local name="$1"; shift
  gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$OUT/lib$name.so" "$@"
}
build floodfill "$BASE"/src/main/jni/*.c
build SuperpoweredAudio "$BASE"/stubs/superpowered/*.c
