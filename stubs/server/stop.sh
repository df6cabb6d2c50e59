#!/usr/bin/env bash
# Backend stand-in: stops the server started by start.sh (no error if it is not running).
cd "$(dirname "$0")"
if [ -f target/server.pid ]; then
    pid=$(cat target/server.pid)
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f target/server.pid
fi
exit 0
