#!/usr/bin/env bash
# Starts only the backend stand-in (stubs.BackendStub) on 127.0.0.1:${STUB_PORT:-18080}, in the foreground, with the
# data set stubs/data. Builds first (mvn test-compile, the stand-in is compiled with the tests) unless
# TOOLBOX_SKIP_BUILD is set.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
if [ -z "${TOOLBOX_SKIP_BUILD:-}" ]; then
    mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
exec java -cp "$root/target/test-classes:$root/target/classes:$(cat target/classpath.txt)" -Dstubs.data="$root/stubs/data" \
    stubs.BackendStub "${STUB_PORT:-18080}"
