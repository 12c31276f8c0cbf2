#!/usr/bin/env bash
# MariaDB for the asynchronous request loggers: installs Debian's server when missing,
# starts it when not running, and creates the database and user that asynclogger.properties names.
# Safe to run again. Needs root.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start
fi
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS searchlogdb;
CREATE USER IF NOT EXISTS 'searchlog'@'localhost' IDENTIFIED BY 'searchlog';
CREATE USER IF NOT EXISTS 'searchlog'@'127.0.0.1' IDENTIFIED BY 'searchlog';
GRANT ALL PRIVILEGES ON searchlogdb.* TO 'searchlog'@'localhost';
GRANT ALL PRIVILEGES ON searchlogdb.* TO 'searchlog'@'127.0.0.1';
SQL
