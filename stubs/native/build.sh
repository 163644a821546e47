#!/bin/bash
# Small stand-in build: compiles the stand-in NativeUart/NativeUsb/NativeBle libraries (not the real ones) into OUTDIR.
set -e
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
  javac=$(command -v javac) || { echo "build.sh: no JAVA_HOME and no javac" >&2; exit 1; }
  jdk=$(dirname "$(dirname "$(readlink -f "$javac")")")
fi
[ -f "$jdk/include/jni.h" ] || { echo "build.sh: jni.h not found under $jdk/include" >&2; exit 1; }
mkdir -p "$out"
for n in NativeUart NativeUsb NativeBle; do
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$n.so" "$here/$n.c"
done
