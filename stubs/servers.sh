#!/usr/bin/env bash
# Installs what the tests need (Debian's aapt and framework resources, gcc, PostgreSQL with PostGIS,
# parse-server from npm), then starts or stops the two servers the tests talk to on loopback:
# the Parse backend (stubs/parse, port 1337) and the messaging device-API replacement
# (stubs/messaging, port 8108).
#   bash stubs/servers.sh start | stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
logs="$here/../target/servers"
mkdir -p "$logs"

install() {
  local missing=()
  for package in aapt android-framework-res postgresql postgresql-15-postgis-3 gcc; do
    dpkg -s "$package" >/dev/null 2>&1 || missing+=("$package")
  done
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
  fi
  [ -d "$here/parse/node_modules" ] || (cd "$here/parse" && npm ci --no-audit --no-fund)
}

wait_for() { # url
  for _ in $(seq 1 120); do
    curl -s -o /dev/null "$1" && return 0
    sleep 0.5
  done
  echo "servers: $1 did not come up" >&2
  return 1
}

start() {
  stop
  install
  local cluster
  cluster=$(pg_lsclusters -h | awk 'NR==1 {print $1 " " $2}')
  pg_ctlcluster $cluster start 2>/dev/null || true
  su postgres -c "psql -q" <<'SQL'
DO $$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'beachhead') THEN
    CREATE ROLE beachhead LOGIN SUPERUSER PASSWORD 'beachhead';
  END IF;
END $$;
DROP DATABASE IF EXISTS beachhead;
CREATE DATABASE beachhead OWNER beachhead;
\c beachhead
CREATE EXTENSION IF NOT EXISTS postgis;
SQL
  (cd "$here/parse" || exit 1; PARSE_SERVER_LOGS_FOLDER="$logs/parse-logs" nohup node index.js >"$logs/parse.log" 2>&1 & echo $! >"$logs/parse.pid")
  (nohup node "$here/messaging/server.js" >"$logs/messaging.log" 2>&1 & echo $! >"$logs/messaging.pid")
  wait_for http://127.0.0.1:1337/parse/health
  wait_for http://127.0.0.1:8108/
  for _ in $(seq 1 120); do
    grep -q "Purchases seeded" "$logs/parse.log" && break
    sleep 0.5
  done
  grep -q "Purchases seeded" "$logs/parse.log" || { echo "servers: the Purchases rows were not seeded" >&2; return 1; }
  echo "servers: parse-server on :1337, messaging device API on :8108"
}

stop() {
  for name in parse messaging; do
    [ -f "$logs/$name.pid" ] && kill "$(cat "$logs/$name.pid")" 2>/dev/null || true
    rm -f "$logs/$name.pid"
  done
}

"$@"
