#!/usr/bin/env bash
# Starts one slave node (StartSlave) from the checkout; builds it first when target/classes is missing.
# ZooKeeper must run (scripts/servers.sh start). Extra arguments go to the JVM (e.g. -Dzk.connect=host:port).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
[ -d target/classes/com/weltedex/main ] || mvn -q -B compile
[ -s target/classpath.txt ] && [ target/classpath.txt -nt pom.xml ] || \
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
exec java @configs/jvm.options "$@" -cp "target/classes:$(cat target/classpath.txt)" com.weltedex.main.StartSlave
