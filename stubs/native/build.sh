#!/bin/bash
# Builds the native stand-ins (not the real vendor libraries) into the directory given as $1.
# Each stubs/native/NAME.c becomes libNAME.so; NAME.libs, if present, holds the link flags and
# NAME.aliases the other library names (one a line) under which the same file is also installed,
# and NAME.post a shell step run with OUTDIR after the library is built.
set -e
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  n=$(basename "$c" .c)
  libs=$(cat "$here/$n.libs" 2>/dev/null || true)
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$n.so" "$c" $libs
  if [ -f "$here/$n.aliases" ]; then
    while read -r a; do [ -n "$a" ] && ln -sf "lib$n.so" "$out/$a"; done < "$here/$n.aliases"
  fi
  if [ -f "$here/$n.post" ]; then sh "$here/$n.post" "$out"; fi
done
