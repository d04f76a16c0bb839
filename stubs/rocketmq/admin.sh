#!/usr/bin/env bash
# RocketMQ's own admin tool (MQAdminStartup), on the classpath that start.sh builds.
d=$(cd "$(dirname "$0")" && pwd)
ROCKETMQ_HOME=$d/target/home exec java -cp "$(cat "$d/target/cp.txt")" org.apache.rocketmq.tools.command.MQAdminStartup "$@"
