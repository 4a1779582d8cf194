#!/bin/bash
# Starts one of the project's programs under Robolectric (the Android host) with the stand-in
# server; it then reads commands on standard input (see README).  usage: tools/start.sh game|gamekit [key=value…]
# (gamekit: each key=value sets the game's configuration on the stand-in server, e.g. silence_login_allowed=false)
set -euo pipefail
cd "$(dirname "$0")/.."
case "${1:-}" in
  game) main=com.alpha.mpsen.android.UnityGame ;;
  gamekit) main=com.welviza.gamekit.example.GameKitExample ;;
  *) echo "usage: tools/start.sh game|gamekit [key=value…]" >&2; exit 2 ;;
esac
# offline when everything is already here (no waiting on the registry), else with it;
# mvn reads from /dev/null: it would read the commands meant for the game
build() { mvn -B -q "$@" test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt \
  -Dmdep.includeScope=test >&2 </dev/null; }
build -o 2>/dev/null || build
# the stand-in server's certificate is trusted through JVM settings (tools/standin-cert.sh makes it)
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout \
  -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin \
  -Djavax.net.ssl.trustStoreType=PKCS12 -Dstandin.keystore=target/standin/server.p12 \
  -Dstandin.gameConfig="${*:2}" -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" standin.host.Start "$main"
