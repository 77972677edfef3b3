#!/usr/bin/env bash
# The test command: installs what is missing, starts the servers, builds and runs the tests, and
# stops the servers again.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
bash "$here/servers.sh" start
trap 'bash "$here/servers.sh" stop' EXIT
cd "$here/.."
mvn -B verify
