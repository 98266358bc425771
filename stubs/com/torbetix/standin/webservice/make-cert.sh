#!/bin/sh
# Makes the TLS key pair and certificate of the web-service stand-in (WebServiceStandIn) for the
# loopback address 127.0.0.1 (SAN IP:127.0.0.1), and a trust store holding the JDK's CA
# certificates plus that certificate, for javax.net.ssl.trustStore.
# Usage: make-cert.sh [output directory, default target/standin]
# Writes standin.p12 (key store), standin.pem (certificate) and truststore.p12; password changeit.
set -e
out="${1:-target/standin}"
pass=changeit
mkdir -p "$out"
if [ -s "$out/standin.p12" ] && [ -s "$out/truststore.p12" ]; then
	exit 0
fi
rm -f "$out/standin.p12" "$out/standin.pem" "$out/truststore.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 30 \
	-dname "CN=127.0.0.1, O=Web service stand-in" -ext san=ip:127.0.0.1 \
	-keystore "$out/standin.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias standin -keystore "$out/standin.p12" -storetype PKCS12 \
	-storepass "$pass" -file "$out/standin.pem"
javahome=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
if [ -f "$javahome/lib/security/cacerts" ]; then
	keytool -importkeystore -noprompt -srckeystore "$javahome/lib/security/cacerts" \
		-srcstorepass "$pass" -destkeystore "$out/truststore.p12" -deststoretype PKCS12 \
		-deststorepass "$pass" >/dev/null 2>&1
fi
keytool -importcert -noprompt -alias standin -file "$out/standin.pem" \
	-keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$pass"
