#!/bin/bash
# Makes the stand-in server's self-signed certificate (once per target/):
#   target/standin/server.p12      key pair for the server (StandInServer reads it)
#   target/standin/truststore.p12  its certificate alone, for clients (-Djavax.net.ssl.trustStore=...)
#   target/standin/hosts           the outside hosts it covers -> 127.0.0.1 (-Djdk.net.hosts.file=...)
# Usage: tools/standin-cert.sh [target dir]   (password: standin)
set -euo pipefail
dir="${1:-target}/standin"
pass=standin
# loopback, the hosts fixed in code (GameKit's ThirdPartyService.kt, MainActivity's payment notification)
hosts="localhost graph.facebook.com api.vk.com channel.payments.example"
mkdir -p "$dir"
if [ -s "$dir/server.p12" ] && [ -s "$dir/truststore.p12" ] && [ -s "$dir/hosts" ]; then exit 0; fi
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.cer" "$dir/hosts"
san="ip:127.0.0.1"
for h in $hosts; do san="$san,dns:$h"; done
keytool -genkeypair -noprompt -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" \
  -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stand-in server, OU=tests, O=local" -ext "SAN=$san" -ext "BC:c=ca:false" >/dev/null
keytool -exportcert -noprompt -keystore "$dir/server.p12" -storepass "$pass" -alias standin -rfc -file "$dir/server.cer" >/dev/null
keytool -importcert -noprompt -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass" \
  -alias standin -file "$dir/server.cer" >/dev/null
for h in $hosts; do echo "127.0.0.1 $h"; done > "$dir/hosts"
