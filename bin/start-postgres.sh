#!/usr/bin/env bash
# Starts the PostgreSQL server that stands in for the RV Oracle database, on 127.0.0.1:${PGPORT:-5433}
# with its data in ${PGDATA_DIR:-/tmp/rv-pg}, and makes database rv (user rv, password rv) anew with
# src/main/resources/db/rv-schema.sql. Installs PostgreSQL from Debian's packages when it is missing.
# Run as root (the server runs as user postgres).
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
port=${PGPORT:-5433}
dir=${PGDATA_DIR:-/tmp/rv-pg}
bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)
if [ -z "$bin" ]; then
  apt-get update -q >/dev/null
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql >/dev/null
  bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi
as_postgres() { su postgres -s /bin/bash -c "$1"; }
if [ ! -s "$dir/PG_VERSION" ]; then
  mkdir -p "$dir" && chown postgres "$dir"
  as_postgres "$bin/initdb -D $dir -A trust -U postgres" >/dev/null
fi
if ! as_postgres "$bin/pg_ctl -D $dir status" >/dev/null 2>&1; then
  as_postgres "$bin/pg_ctl -D $dir -l $dir/server.log -w -o '-p $port -k /tmp -c listen_addresses=127.0.0.1' start" >/dev/null
fi
psql() { "$bin/psql" -h 127.0.0.1 -p "$port" -q -v ON_ERROR_STOP=1 "$@"; }
psql -U postgres -tc "select 1 from pg_roles where rolname = 'rv'" | grep -q 1 || psql -U postgres -c "create role rv login password 'rv'"
psql -U postgres -c "drop database if exists rv" -c "create database rv owner rv"
psql -U rv -d rv -f "$here/src/main/resources/db/rv-schema.sql" >/dev/null
echo "PostgreSQL on 127.0.0.1:$port, database rv (user rv, password rv)"
