#!/bin/sh
# Stand-in for the dealer's USB token (KAuth smart card read through the Windows-MY key store).
# Builds stubs/token/token.p12: one key entry "toolbox-token" whose certificate is issued by the
# stand-in CA "CN=Toolbox Token Stand-in CA, O=Toolbox stand-in" and whose subject carries uid=.
# The CA itself is not kept in token.p12 (the dealer accepts exactly one valid certificate).
# Store and key password: changeit. Run from the project root: sh stubs/token/make-token.sh
set -e
DIR=$(dirname "$0")
TMP=$(mktemp -d)
PW=changeit
keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=Toolbox Token Stand-in CA, O=Toolbox stand-in" -ext bc:c \
	-keystore "$TMP/ca.p12" -storetype PKCS12 -storepass $PW -keypass $PW
keytool -exportcert -rfc -alias ca -keystore "$TMP/ca.p12" -storepass $PW -file "$TMP/ca.pem"
rm -f "$DIR/token.p12"
keytool -genkeypair -alias toolbox-token -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "UID=dealer.admin, CN=Toolbox Dealer Admin, O=Toolbox stand-in" \
	-keystore "$DIR/token.p12" -storetype PKCS12 -storepass $PW -keypass $PW
keytool -certreq -alias toolbox-token -keystore "$DIR/token.p12" -storepass $PW -file "$TMP/token.csr"
keytool -gencert -alias ca -keystore "$TMP/ca.p12" -storepass $PW -validity 3650 \
	-ext ku:c=digitalSignature,keyEncipherment -ext eku=clientAuth \
	-infile "$TMP/token.csr" -outfile "$TMP/token.pem" -rfc
keytool -importcert -noprompt -alias ca -file "$TMP/ca.pem" -keystore "$DIR/token.p12" -storepass $PW
keytool -importcert -alias toolbox-token -file "$TMP/token.pem" -keystore "$DIR/token.p12" -storepass $PW
keytool -delete -alias ca -keystore "$DIR/token.p12" -storepass $PW
rm -rf "$TMP"
keytool -list -v -keystore "$DIR/token.p12" -storepass $PW | grep -E "Alias|Owner|Issuer|Valid|Certificate chain length"
