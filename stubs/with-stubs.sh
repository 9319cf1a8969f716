#!/usr/bin/env bash
# Runs a command with the stubs server (stubs/StubServer.java) up on 127.0.0.1:80 and :443, then stops it.
# Usage: stubs/with-stubs.sh COMMAND [ARGS...]
set -u
here=$(cd "$(dirname "$0")" && pwd)
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if ! up; then
    mkdir -p "$here/work"
    java -Dstubs.dir="$here" "$here/StubServer.java" >"$here/work/server.log" 2>&1 &
    pid=$!
    trap 'kill $pid 2>/dev/null' EXIT
    for _ in $(seq 1 120); do up && break; sleep 0.5; done
    up || { cat "$here/work/server.log"; echo "stubs server did not start" >&2; exit 1; }
fi
"$@"
