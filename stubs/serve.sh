#!/usr/bin/env bash
# Stand-in for the update server: serves countdownupdate.html beside this script and the
# built target/letsgohome.jar as resources/<filename> on localhost (port $1, default 8000).
set -euo pipefail
cd "$(dirname "$0")"
filename=$(tr ',' '\n' < countdownupdate.html | sed -n 's/^filename://p')
mkdir -p resources
cp ../target/letsgohome.jar "resources/$filename"
exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1
