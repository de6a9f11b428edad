#!/usr/bin/env bash
# Stand-in for the MinIO server, which can't be had here: the S3 server s3proxy (from Maven Central)
# on 127.0.0.1:9000, serving data/, whose bucket "notas" holds db-<tenant>.conf for acme and globex.
# Starts it in the background, writes its pid to target/s3proxy.pid and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
jar=target/s3proxy-2.1.0-jar-with-dependencies.jar
[ -f "$jar" ] || mvn -B -q dependency:copy -Dartifact=org.gaul:s3proxy:2.1.0:jar:jar-with-dependencies -DoutputDirectory=target
java -jar "$jar" --properties s3proxy.properties > target/s3proxy.log 2>&1 &
echo $! > target/s3proxy.pid
for _ in $(seq 60); do
    curl -s -o /dev/null http://127.0.0.1:9000/ && exit 0
    sleep 1
done
echo "s3proxy did not answer; see stubs/s3/target/s3proxy.log" >&2
exit 1
