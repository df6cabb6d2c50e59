#!/usr/bin/env bash
# Builds the app and runs all its tests against the backend stand-in (stubs/server),
# which is started before the tests and stopped after them.
set -euo pipefail
cd "$(dirname "$0")"
stubs/server/start.sh
trap stubs/server/stop.sh EXIT
mvn -B test "$@"
