#!/bin/bash
# Installs (Debian package), configures and starts the local OpenLDAP server that WebAuthenticationADTest
# binds to: suffix dc=webtest,dc=org, admin cn=admin,dc=webtest,dc=org with password ldapadmin,
# ldap://127.0.0.1:389. Idempotent.
set -e
if ! command -v slapd >/dev/null || ! command -v ldapsearch >/dev/null; then
  cat <<'PRESEED' | debconf-set-selections
slapd slapd/no_configuration boolean false
slapd slapd/domain string webtest.org
slapd shared/organization string webtest
slapd slapd/password1 password ldapadmin
slapd slapd/password2 password ldapadmin
slapd slapd/purge_database boolean true
slapd slapd/move_old_database boolean true
PRESEED
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq slapd ldap-utils >/dev/null
fi
service slapd start
for i in $(seq 1 30); do
  ldapsearch -x -H ldap://127.0.0.1 -b dc=webtest,dc=org -D cn=admin,dc=webtest,dc=org -w ldapadmin -s base >/dev/null 2>&1 && exit 0
  sleep 1
done
echo "slapd did not answer for dc=webtest,dc=org" >&2
exit 1
