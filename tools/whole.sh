#!/usr/bin/env bash
# The whole-tree compile: all of src/main/java with stubs/. Prints each error once, then their count.
# An optional argument is the build folder (default target-whole), so that it leaves target/ alone.
cd "$(dirname "$0")/.."
dir=${1:-$PWD/target-whole}
mvn -B -q -Pwhole -Dbuild.dir="$dir" compile 2>&1 \
    | sed -n 's/^\[ERROR\] \(\/[^:]*\):\[\([0-9]*\),\([0-9]*\)\] /\1:\2:\3: /p; s/^\[ERROR\] \(\/[^:]*\.java\):\[\([0-9]*\),\([0-9]*\)\] /\1:\2:\3: /p' \
    | sed "s|$PWD/||" | sort -u | tee "$dir.errors"
echo "errors: $(wc -l < "$dir.errors")"
