#!/bin/sh
# Makes the example's keystores under target/example, starts the trust service stand-in, runs the
# example and stops the service. Run from the project's root after the build.
set -e
dir=target/example
rm -rf $dir
mkdir -p $dir
kt() { keytool -storepass storepass -storetype JKS "$@"; }
kt -genkeypair -keyalg RSA -alias alice -dname "CN=Alice, O=Example" -keypass keypass -keystore $dir/main.jks
kt -genkeypair -keyalg RSA -alias service -dname "CN=Trust Service, O=Example" -keypass storepass -keystore $dir/service.jks
kt -genkeypair -keyalg RSA -alias bob -dname "CN=Bob, O=Example" -keypass keypass -keystore $dir/bob.jks
kt -exportcert -alias bob -keystore $dir/bob.jks -file $dir/bob.cer
kt -importcert -noprompt -alias bob -file $dir/bob.cer -keystore $dir/service.jks
kt -exportcert -alias service -keystore $dir/service.jks -file $dir/service.cer
java -cp target/classes org.beltavex.xkeysec.service.TrustService 18080 $dir/service.jks storepass &
service=$!
trap 'kill $service' EXIT
sleep 1
java -cp target/classes example/Example.java
