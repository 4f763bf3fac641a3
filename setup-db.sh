#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when absent, starts it and creates the database and the
# user that the tests and the example connect to (jdbc:mysql://127.0.0.1:3306/mybatis_gen, gen/gen).
# Run as root; running it again changes nothing.
set -e
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS mybatis_gen DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'gen'@'127.0.0.1' IDENTIFIED BY 'gen';
GRANT ALL ON mybatis_gen.* TO 'gen'@'127.0.0.1';
SQL
