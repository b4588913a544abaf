#!/usr/bin/env bash
# Makes the cloud stand-in's TLS certificate (for the hostnames in stubs/cloud/hosts) and a trust
# store holding it, once per build folder.
set -eu
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
names=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$(dirname "$0")/hosts")
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=cloud-stand-in -ext "san=$names" >/dev/null 2>&1
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias stub -file "$dir/stub.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit \
  -alias stub -file "$dir/stub.cer" >/dev/null 2>&1
