#!/usr/bin/env bash
# Starts the app on this machine: the backend replacement (stubs/backend) on 127.0.0.1:PORT, then MainActivity
# under Robolectric, the app's host here, pointed at it through okoa.baseUrl; the first screen is saved as a PNG.
# usage: tools/start.sh [port] [png]      (defaults: 5001, target/first-screen.png)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-5001}; PNG=${2:-target/first-screen.png}
mvn -B -q test-compile
mvn -B -q exec:java -Dexec.mainClass=backend.BackendServerKt -Dexec.classpathScope=test -Dexec.arguments="$PORT" &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null || true' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do sleep 1; done
mvn -B -q surefire:test -Dtest=AppStart -Dokoa.baseUrl="http://127.0.0.1:$PORT/" -Dokoa.screenshot="$PNG"
echo "First screen: $PNG"
