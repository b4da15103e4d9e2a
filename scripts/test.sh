#!/usr/bin/env bash
# Builds and runs all tests: starts the test servers, runs Maven, stops the servers.
set -uo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
trap 'scripts/servers.sh stop' EXIT
scripts/servers.sh start || exit 1
mvn -B test "$@"
