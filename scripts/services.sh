#!/usr/bin/env bash
# Starts PostgreSQL and RabbitMQ on this machine and (re)creates the database "backend" from src/main/resources/schema.sql.
set -euo pipefail
cd "$(dirname "$0")/.."

cluster=$(pg_lsclusters -h | awk 'NR==1 {print $1" "$2}')
if [ -z "$cluster" ]; then pg_createcluster 15 main; cluster="15 main"; fi
pg_ctlcluster $cluster start 2>/dev/null || true

if ! rabbitmqctl status >/dev/null 2>&1; then
  (rabbitmq-server >/tmp/rabbitmq.log 2>&1 &)
  for i in $(seq 90); do rabbitmqctl -q status >/dev/null 2>&1 && break; sleep 2; done
fi

cp src/main/resources/schema.sql /tmp/backend-schema.sql
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<SQL
DROP DATABASE IF EXISTS backend;
DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'backend') THEN CREATE ROLE backend LOGIN PASSWORD 'backend'; END IF;
END \$\$;
CREATE DATABASE backend OWNER backend;
SQL
su postgres -c "psql -q -v ON_ERROR_STOP=1 -d backend -c 'ALTER DATABASE backend SET datestyle = ''ISO, DMY'''"
PGPASSWORD=backend psql -q -v ON_ERROR_STOP=1 -h localhost -U backend -d backend -f /tmp/backend-schema.sql
