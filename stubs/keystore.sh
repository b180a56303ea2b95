#!/bin/bash
# Makes the replacement server's self-signed TLS key (target/ye.jks), whose SANs are the https
# host names of stubs/hosts; the server serves it and the test and start JVMs trust it.
set -euo pipefail
cd "$(dirname "$0")/.."
KS=target/ye.jks
[ -f "$KS" ] && [ "$KS" -nt stubs/hosts ] && exit 0
rm -f "$KS"; mkdir -p target
SAN=$(awk '$1=="127.0.0.1"{for(i=2;i<=NF;i++) if ($i!="localhost") printf "%sdns:%s", (n++?",":""), $i}' stubs/hosts)
keytool -genkeypair -alias ye -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.ye.example \
  -ext "SAN=$SAN,dns:localhost,ip:127.0.0.1" -keystore "$KS" -storepass changeit -keypass changeit -noprompt
