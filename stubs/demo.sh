#!/usr/bin/env bash
# Runs the Requests demo on this machine: stubs/BlogServer.java stands in for its blog host, and a
# hosts file points blog.example at 127.0.0.1. Port 443 needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -f target/blog.p12
keytool -genkeypair -alias blog -keyalg RSA -keysize 2048 -validity 1 -dname CN=blog.example \
  -ext SAN=dns:blog.example -storetype PKCS12 -keystore target/blog.p12 -storepass changeit
echo "127.0.0.1 blog.example" > target/hosts
java stubs/BlogServer.java target/blog.p12 changeit &
server=$!
trap 'kill $server 2>/dev/null || true; wait $server 2>/dev/null || true' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do
  kill -0 $server
  sleep 0.2
done
java -Djdk.net.hosts.file=target/hosts -Djavax.net.ssl.trustStore=target/blog.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -cp "target/classes:$(cat target/classpath.txt)" \
  cool.taomu.software.fig.networking.Requests
