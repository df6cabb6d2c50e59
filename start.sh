#!/usr/bin/env bash
# Starts the app: the backend stand-in, then the launcher activity (MainActivity) under Robolectric
# through the example class StartApp, which waits for the content and prints the screen's visible texts.
set -euo pipefail
cd "$(dirname "$0")"
stubs/server/start.sh
trap stubs/server/stop.sh EXIT
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
