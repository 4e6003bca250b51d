#!/bin/sh
# The README's start command: starts the RabbitMQ broker and the stand-in server on this machine,
# then the app (MainActivity under Robolectric, through the test class AppLauncher) pointed at them.
# PORT (default 8085) is the stand-in server's port on 127.0.0.1.
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-8085}
sh stubs/rabbitmq.sh >/dev/null </dev/null
mvn -B -q test-compile </dev/null
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test.classpath -DexcludeTypes=aar </dev/null
CP="target/test-classes:target/classes:$(cat target/test.classpath):target/aar-classes"
java -Dneurostore.rabbit.host=127.0.0.1 -cp "$CP" stubs/server/StandInServer.java "$PORT" stubs/server/seed.json </dev/null &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 3
URL=http://127.0.0.1:$PORT
java -Dneurostore.api.url=$URL/ -Dneurostore.cards.url=$URL/cards/ -Dneurostore.sink.url=$URL/ \
  -Dneurostore.rabbit.host=127.0.0.1 -Drobolectric.usePreinstrumentedJars=false \
  -cp "$CP" org.junit.runner.JUnitCore com.tech.neurostore.AppLauncher
