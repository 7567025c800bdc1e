#!/usr/bin/env bash
# Starts PostgreSQL and RabbitMQ on this machine and (re)creates the database (DB_NAME, default "backend")
# from src/main/resources/schema.sql. RABBITMQ_VHOST, when set, is created for the guest user.
set -euo pipefail
cd "$(dirname "$0")/.."
db=${DB_NAME:-backend}

cluster=$(pg_lsclusters -h | awk 'NR==1 {print $1" "$2}')
if [ -z "$cluster" ]; then pg_createcluster 15 main; cluster="15 main"; fi
pg_ctlcluster $cluster start >/dev/null 2>&1 || true

if ! rabbitmqctl -q status >/dev/null 2>&1; then
  (rabbitmq-server >/tmp/rabbitmq.log 2>&1 &)
  for i in $(seq 90); do rabbitmqctl -q status >/dev/null 2>&1 && break; sleep 2; done
fi
if [ -n "${RABBITMQ_VHOST:-}" ]; then
  rabbitmqctl -q add_vhost "$RABBITMQ_VHOST" >/dev/null 2>&1 || true
  rabbitmqctl -q set_permissions -p "$RABBITMQ_VHOST" guest ".*" ".*" ".*" >/dev/null
fi

su postgres -c "psql -q -v ON_ERROR_STOP=1" <<SQL
DROP DATABASE IF EXISTS $db;
DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'backend') THEN CREATE ROLE backend LOGIN PASSWORD 'backend'; END IF;
END \$\$;
CREATE DATABASE $db OWNER backend;
ALTER DATABASE $db SET datestyle = 'ISO, DMY';
SQL
PGPASSWORD=backend psql -q -v ON_ERROR_STOP=1 -h localhost -U backend -d "$db" -f src/main/resources/schema.sql
