#!/usr/bin/env bash
# Runs the master's example (com.weltedex.main.MasterExample) on a JSON file of steps, against the started slaves.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
STEPS=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
cd "$ROOT"
[ -d target/classes/com/weltedex/main ] || mvn -q -B compile
[ -s target/classpath.txt ] && [ target/classpath.txt -nt pom.xml ] || \
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
exec java @configs/jvm.options -DIGNITE_QUIET=true -cp "target/classes:$(cat target/classpath.txt)" com.weltedex.main.MasterExample "$STEPS"
