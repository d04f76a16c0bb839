#!/usr/bin/env bash
# Starts the real RocketMQ name server (9876) and broker (10911) on 127.0.0.1 in the background,
# from their Maven Central artifacts, and creates the topics ftp_node and ws_node.
# A broker that already runs is left alone.
set -e
cd "$(dirname "$0")"
if (echo > /dev/tcp/127.0.0.1/10911) 2> /dev/null; then echo "broker already running"; exit 0; fi
mkdir -p target/home/conf
for f in namesrv broker tools; do echo '<configuration/>' > target/home/conf/logback_$f.xml; done
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
export ROCKETMQ_HOME=$PWD/target/home
run() { # name, main class, arguments
    # the store cleans its mapped files through java.nio internals, closed by default on Java 17
    nohup java -Xmx512m --add-opens java.base/java.nio=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED -Duser.home="$ROCKETMQ_HOME" -cp "$(cat target/cp.txt)" "${@:2}" > target/$1.log 2>&1 &
    for i in $(seq 120); do grep -qs "boot success" target/$1.log && return; sleep 1; done
    cat target/$1.log; exit 1
}
run namesrv org.apache.rocketmq.namesrv.NamesrvStartup
run broker org.apache.rocketmq.broker.BrokerStartup -c broker.conf
for t in ftp_node ws_node; do ./admin.sh updateTopic -n 127.0.0.1:9876 -b 127.0.0.1:10911 -t $t > /dev/null; done
echo "broker running"
