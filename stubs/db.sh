#!/usr/bin/env bash
# Starts Debian's PostgreSQL for the backend stand-in: a cluster of its own in $PGDATA (default
# /tmp/monqet-pg), on localhost:54329, trust auth, with supabase/schema.sql loaded into database
# "postgres". Safe to run again: an existing cluster is reused and the schema is idempotent.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
PGDATA=${PGDATA:-/tmp/monqet-pg}
PORT=54329
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ ! -f "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA"; [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDATA"
  as_pg "$bin/initdb" -D "$PGDATA" -A trust -U postgres >/dev/null
fi
if ! as_pg "$bin/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_pg "$bin/pg_ctl" -D "$PGDATA" -w -l "$PGDATA/server.log" \
    -o "-p $PORT -k /tmp -c listen_addresses=localhost" start >/dev/null
fi
psql -q -h localhost -p "$PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -f "$root/supabase/schema.sql"
echo "PostgreSQL for the stand-in is up on localhost:$PORT"
