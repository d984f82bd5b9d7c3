#!/bin/sh
# Update-server stand-in: serves the per-OS update manifests and the placeholder package in
# files/ over plain HTTP on 127.0.0.1 (default port 8765). Not the real update server.
# Usage: stubs/update-server/serve.sh [PORT]
# Then start the program with -Dgarvimex.updateBaseUrl=http://127.0.0.1:PORT
# (or GARVIMEX_UPDATE_URL=http://127.0.0.1:PORT); see README.md next to this file.
PORT="${1:-8765}"
exec python3 -m http.server --bind 127.0.0.1 "$PORT" --directory "$(dirname "$0")/files"
