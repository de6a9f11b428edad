#!/usr/bin/env bash
# Stand-in for the Keycloak sign-in service, which is not rebuilt here: prints a bearer token for
# realm "ralronex", signed with private.pem, whose public key is the example's realm-public-key.
# Usage: token.sh HOST SUBJECT [EXTRA_CLAIMS]   e.g. token.sh acme.localhost:8080 maria '"portal":true'
set -euo pipefail
host=$1 subject=$2 extra=${3:+,$3}
now=$(date +%s)
b64url() { base64 -w0 | tr '+/' '-_' | tr -d '='; }
header=$(printf '{"alg":"RS256","typ":"JWT"}' | b64url)
payload=$(printf '{"iss":"http://%s/auth/realms/ralronex","sub":"%s","azp":"exemplo","typ":"Bearer","iat":%s,"exp":%s%s}' \
    "$host" "$subject" "$now" "$((now + 3600))" "$extra" | b64url)
signature=$(printf '%s.%s' "$header" "$payload" | openssl dgst -sha256 -sign "$(dirname "$0")/private.pem" | b64url)
echo "$header.$payload.$signature"
