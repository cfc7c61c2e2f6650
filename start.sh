#!/usr/bin/env bash
# Starts the app under Robolectric as Android would, playing Dart's part (see README):
#   bash start.sh METHOD JSON [METHOD JSON]...   launches MainActivity, sends each talk-channel call
#   bash start.sh --video CONTEXT                starts VideoActivity with that context extra
set -euo pipefail
cd "$(dirname "$0")"
START_ARGS="$(python3 -c 'import json, sys; print(json.dumps(sys.argv[1:]))' "$@")" START=1 exec bash test.sh
