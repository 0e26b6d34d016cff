#!/bin/bash
# Installs (Debian packages), starts and prepares the local PostgreSQL and MariaDB servers that the
# Common.Database tests use: database pdrtest, user pdrtest, password pdrtest on each. Idempotent.
set -e
if ! command -v psql >/dev/null || ! command -v mysql >/dev/null || ! command -v pg_ctlcluster >/dev/null || ! command -v mysqld_safe >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-client mariadb-server mariadb-client >/dev/null
fi
service postgresql start
service mariadb start
for i in $(seq 1 30); do
  runuser -u postgres -- psql -qtAc 'select 1' >/dev/null 2>&1 && mysqladmin ping >/dev/null 2>&1 && break
  sleep 1
done
runuser -u postgres -- psql -qtAc "select 1 from pg_roles where rolname='pdrtest'" | grep -q 1 \
  || runuser -u postgres -- psql -qc "create user pdrtest password 'pdrtest'"
runuser -u postgres -- psql -qc "alter user pdrtest createdb"   # InstallerIT makes an empty database
runuser -u postgres -- psql -qtAc "select 1 from pg_database where datname='pdrtest'" | grep -q 1 \
  || runuser -u postgres -- createdb -O pdrtest pdrtest
mysql -e "create database if not exists pdrtest;
  create user if not exists 'pdrtest'@'localhost' identified by 'pdrtest';
  create user if not exists 'pdrtest'@'127.0.0.1' identified by 'pdrtest';
  grant all on pdrtest.* to 'pdrtest'@'localhost';
  grant all on pdrtest.* to 'pdrtest'@'127.0.0.1';
  grant all on pdr_installer_mysql.* to 'pdrtest'@'localhost';
  grant all on pdr_installer_mysql.* to 'pdrtest'@'127.0.0.1';"
