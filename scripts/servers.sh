#!/usr/bin/env bash
# Test servers on 127.0.0.1: scripts/servers.sh start|stop [server ...]
# Installs what is missing, starts each server in the background, waits until it answers,
# and stops them by their PIDs. State lives in target/servers (or $ETL_SERVERS_DIR).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${ETL_SERVERS_DIR:-$ROOT/target/servers}
mkdir -p "$RUN"

wait_port() { # port name
  for _ in $(seq 1 120); do
    if (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; then echo "$2 is up on 127.0.0.1:$1"; return 0; fi
    sleep 1
  done
  echo "$2 did not answer on 127.0.0.1:$1" >&2; cat "$RUN/$2.log" >&2 || true; return 1
}

classpath() { # profile
  [ -s "$RUN/$1.cp" ] || mvn -q -B -f "$ROOT/scripts/servers-pom.xml" -P"$1" \
      dependency:build-classpath -Dmdep.outputFile="$RUN/$1.cp" >/dev/null
  cat "$RUN/$1.cp"
}

running() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

start_zookeeper() {
  running zookeeper && return 0
  rm -rf "$RUN/zookeeper" && mkdir -p "$RUN/zookeeper"
  cat > "$RUN/zoo.cfg" <<CFG
tickTime=2000
dataDir=$RUN/zookeeper
clientPortAddress=127.0.0.1
clientPort=2181
admin.enableServer=false
maxClientCnxns=0
CFG
  java -cp "$(classpath zookeeper)" org.apache.zookeeper.server.ZooKeeperServerMain "$RUN/zoo.cfg" \
      > "$RUN/zookeeper.log" 2>&1 &
  echo $! > "$RUN/zookeeper.pid"
  wait_port 2181 zookeeper
}

start_kafka() {
  running kafka && return 0
  rm -rf "$RUN/kafka" && mkdir -p "$RUN/kafka"
  cat > "$RUN/kafka.properties" <<CFG
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
advertised.listeners=PLAINTEXT://127.0.0.1:9092
log.dirs=$RUN/kafka
zookeeper.connect=127.0.0.1:2181/kafka
num.partitions=1
offsets.topic.replication.factor=1
auto.create.topics.enable=true
CFG
  printf 'log4j.rootLogger=INFO, A\nlog4j.appender.A=org.apache.log4j.ConsoleAppender\nlog4j.appender.A.layout=org.apache.log4j.PatternLayout\n' \
      > "$RUN/kafka-log4j.properties"
  java @"$ROOT/configs/jvm.options" -Dlog4j.configuration="file:$RUN/kafka-log4j.properties" \
      -cp "$(classpath kafka)" kafka.Kafka "$RUN/kafka.properties" > "$RUN/kafka.log" 2>&1 &
  echo $! > "$RUN/kafka.pid"
  wait_port 9092 kafka
}

start_rabbitmq() { # Debian's rabbitmq-server as root: own node name, state under $RUN, all ports on 127.0.0.1
  running rabbitmq && return 0
  [ -x /usr/lib/rabbitmq/bin/rabbitmq-server ] || { apt-get update -q && DEBIAN_FRONTEND=noninteractive \
      apt-get install -y -q rabbitmq-server; } > "$RUN/rabbitmq-install.log" 2>&1
  rm -rf "$RUN/rabbitmq" && mkdir -p "$RUN/rabbitmq/log"
  printf 'listeners.tcp.default = 127.0.0.1:5672\ndefault_user = etl\ndefault_pass = etl\n' > "$RUN/rabbitmq/rabbitmq.conf"
  (cd "$RUN/rabbitmq" && HOME="$RUN/rabbitmq" RABBITMQ_NODENAME=etl-rabbit@localhost RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 \
      RABBITMQ_NODE_PORT=5672 ERL_EPMD_ADDRESS=127.0.0.1 RABBITMQ_CONF_ENV_FILE=/dev/null \
      RABBITMQ_CONFIG_FILE="$RUN/rabbitmq/rabbitmq.conf" RABBITMQ_ENABLED_PLUGINS_FILE="$RUN/rabbitmq/enabled_plugins" \
      RABBITMQ_MNESIA_BASE="$RUN/rabbitmq/mnesia" RABBITMQ_LOG_BASE="$RUN/rabbitmq/log" RABBITMQ_LOGS=- \
      RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}" \
      exec /usr/lib/rabbitmq/bin/rabbitmq-server) > "$RUN/rabbitmq.log" 2>&1 &
  echo $! > "$RUN/rabbitmq.pid"
  wait_port 5672 rabbitmq
}

# rabbitmq: the epmd its Erlang VM started is ended with it (epmd refuses while other nodes are registered)
stop_rabbitmq() { stop_one rabbitmq; ERL_EPMD_ADDRESS=127.0.0.1 epmd -kill >/dev/null 2>&1 || true; }

start_arcgis() { # stand-in for the ArcGIS server (stubs/arcgis), at arcgis.ServerPort of configs/config.properties
  running arcgis && return 0
  local port
  port=$(sed -n 's/^arcgis.ServerPort=//p' "$ROOT/configs/config.properties")
  java -cp "$(classpath arcgis)" "$ROOT/stubs/arcgis/ArcgisServer.java" "$port" > "$RUN/arcgis.log" 2>&1 &
  echo $! > "$RUN/arcgis.pid"
  wait_port "$port" arcgis
}

stop_one() {
  if [ -f "$RUN/$1.pid" ]; then
    kill "$(cat "$RUN/$1.pid")" 2>/dev/null || true
    for _ in $(seq 1 30); do running "$1" || break; sleep 1; done
    running "$1" && kill -9 "$(cat "$RUN/$1.pid")" 2>/dev/null || true
    rm -f "$RUN/$1.pid"
  fi
}

SERVERS="zookeeper kafka rabbitmq arcgis"
[ $# -gt 1 ] && SERVERS="${*:2}"   # e.g. scripts/servers.sh start mariadb: only the servers named
case "${1:-}" in
  start) for s in $SERVERS; do "start_$s"; done ;;
  stop) for s in $(echo $SERVERS | tr ' ' '\n' | tac); do
      if declare -F "stop_$s" >/dev/null; then "stop_$s"; else stop_one "$s"; fi; done ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
