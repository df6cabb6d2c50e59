#!/usr/bin/env bash
# Backend stand-in: builds it if needed, starts it in the background and waits for ports 8000 (REST) and 8080 (WAMP).
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src -newer target/classpath.txt)" ]; then
    mkdir -p target
    mvn -B -q -o compile > target/build.log 2>&1 || mvn -B -q compile > target/build.log 2>&1 || { cat target/build.log >&2; exit 1; }
    touch target/classpath.txt
fi
if [ -f target/server.pid ] && kill -0 "$(cat target/server.pid)" 2>/dev/null; then
    echo "backend stand-in already running (pid $(cat target/server.pid))"
    exit 0
fi
nohup java -cp "target/classes:$(cat target/classpath.txt)" talraro.backend.Main "$PWD/data.json" > target/server.log 2>&1 &
echo $! > target/server.pid
for _ in $(seq 1 100); do
    if (exec 3<>/dev/tcp/127.0.0.1/8000) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null; then
        echo "backend stand-in running (pid $(cat target/server.pid)): http://127.0.0.1:8000/, ws://127.0.0.1:8080/ws"
        exit 0
    fi
    kill -0 "$(cat target/server.pid)" 2>/dev/null || break
    sleep 0.3
done
kill "$(cat target/server.pid)" 2>/dev/null || true
echo "backend stand-in did not start; see stubs/server/target/server.log" >&2
exit 1
