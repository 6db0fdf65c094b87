#!/usr/bin/env bash
# Builds and starts the stand-in servers (stubs/server) at the addresses that
# src/main/resources/application.conf names, runs the given command, then stops them.
# Example: bash stubs/with-stand-ins.sh mvn -B test
set -euo pipefail
cd "$(dirname "$0")/.."

mvn -q -B -f stubs/server/pom.xml package
LOG=stubs/server/target/stand-ins.log
java -cp "stubs/server/target/classes:$(cat stubs/server/target/classpath.txt)" \
  standins.StandIns src/main/resources/application.conf > "$LOG" 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null || true' EXIT

for _ in $(seq 1 120); do
  grep -q "Stand-ins ready" "$LOG" && break
  kill -0 $PID 2>/dev/null || { cat "$LOG"; exit 1; }
  sleep 0.5
done
grep -q "Stand-ins ready" "$LOG" || { cat "$LOG"; echo "The stand-ins did not start"; exit 1; }

"$@"
