#!/usr/bin/env bash
# Developer aid: compiles the whole tree with javac into /tmp/check-<name> (no Maven, so several
# people can check at once) and prints the errors. Needs one Maven build first (target/cp.txt).
cd "$(dirname "$0")/.."
out=/tmp/check-${1:-me}; rm -rf "$out"; mkdir -p "$out"
find src/main/java stubs/java target/generated-sources/r -name '*.java' 2>/dev/null > "$out.files"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -proc:none -d "$out" \
  -cp "target/aar-classes:$(cat target/cp.txt)" @"$out.files" > "$out.log" 2>&1
grep -c 'error:' "$out.log"; grep -A2 'error:' "$out.log"
