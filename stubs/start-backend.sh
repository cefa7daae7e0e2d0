# Sourced by run-customer.sh and run-dealer.sh: builds (unless TOOLBOX_SKIP_BUILD is set), sets $root and $deps (the
# dependency classpath), then starts the backend stand-in on 127.0.0.1:18080 in the background and stops it when the
# calling script ends.
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
if [ -z "${TOOLBOX_SKIP_BUILD:-}" ]; then
    mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
deps=$(cat target/classpath.txt)

if (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
    echo "Port 18080 is already in use (another backend stand-in?)" >&2
    exit 1
fi
java -cp "$root/target/test-classes:$root/target/classes:$deps" -Dstubs.data="$root/stubs/data" stubs.BackendStub 18080 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for i in $(seq 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then break; fi
    kill -0 $stub 2>/dev/null || { echo "The backend stand-in did not start" >&2; exit 1; }
    sleep 0.5
done
