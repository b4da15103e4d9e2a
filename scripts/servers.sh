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

start_samba() { # Windows share for WinRemoteFileUtils: share "etl", user etlsmb/etlsmb, SMB1 allowed for jcifs
  running samba && return 0
  command -v smbd >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null; }
  id etlsmb >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin etlsmb
  local d="$RUN/samba"
  rm -rf "$d" && mkdir -p "$d"/{private,state,lock,cache,pid,ncalrpc,share}
  chown etlsmb "$d/share"
  cat > "$d/smb.conf" <<CFG
[global]
server role = standalone server
interfaces = 127.0.0.1
bind interfaces only = yes
smb ports = 1445
disable netbios = yes
server min protocol = NT1
passdb backend = tdbsam:$d/private/passdb.tdb
private dir = $d/private
state directory = $d/state
lock directory = $d/lock
cache directory = $d/cache
pid directory = $d/pid
ncalrpc dir = $d/ncalrpc
load printers = no
printing = bsd
printcap name = /dev/null
disable spoolss = yes
[etl]
path = $d/share
read only = no
valid users = etlsmb
CFG
  printf 'etlsmb\netlsmb\n' | smbpasswd -c "$d/smb.conf" -s -a etlsmb >/dev/null
  smbd --foreground --debug-stdout -s "$d/smb.conf" > "$RUN/samba.log" 2>&1 &
  echo $! > "$RUN/samba.pid"
  wait_port 1445 samba
}

start_hdfs() { # HDFS MiniDFSCluster, name node hdfs://127.0.0.1:9000, one data node
  running hdfs && return 0
  rm -rf "$RUN/hdfs" && mkdir -p "$RUN/hdfs/tmp"
  local cp; cp=$(classpath hdfs)
  (cd "$RUN/hdfs" && exec java @"$ROOT/configs/jvm.options" -Djava.io.tmpdir="$RUN/hdfs/tmp" -cp "$cp" \
      org.apache.hadoop.mapreduce.MiniHadoopClusterManager -nomr -format -nnport 9000 -datanodes 1) > "$RUN/hdfs.log" 2>&1 &
  echo $! > "$RUN/hdfs.pid"
  wait_port 9000 hdfs
  for _ in $(seq 1 60); do grep -q "Started MiniDFSCluster" "$RUN/hdfs.log" && return 0; sleep 1; done
  echo "hdfs: no data node came up" >&2; return 1
}

start_elasticsearch() { # Elasticsearch 5.6 node: transport 9300, http 9200, cluster name es_cluster of configs/config.properties
  running elasticsearch && return 0
  rm -rf "$RUN/elasticsearch" && mkdir -p "$RUN/elasticsearch/classes"
  local cp; cp=$(classpath elasticsearch)
  javac -nowarn -d "$RUN/elasticsearch/classes" -cp "$cp" "$ROOT/stubs/com/weltedex/servers/ElasticsearchNode.java"
  java -da:org.elasticsearch... -Xmx512m -cp "$RUN/elasticsearch/classes:$cp" com.weltedex.servers.ElasticsearchNode \
      "$RUN/elasticsearch" "$(sed -n 's/^es_cluster=//p' "$ROOT/configs/config.properties")" > "$RUN/elasticsearch.log" 2>&1 &
  echo $! > "$RUN/elasticsearch.pid"
  wait_port 9300 elasticsearch && wait_port 9200 elasticsearch
}

stop_one() {
  if [ -f "$RUN/$1.pid" ]; then
    kill "$(cat "$RUN/$1.pid")" 2>/dev/null || true
    for _ in $(seq 1 30); do running "$1" || break; sleep 1; done
    running "$1" && kill -9 "$(cat "$RUN/$1.pid")" 2>/dev/null || true
    rm -f "$RUN/$1.pid"
  fi
}

SERVERS="zookeeper kafka samba hdfs elasticsearch"
[ $# -gt 1 ] && SERVERS="${*:2}"   # e.g. scripts/servers.sh start mariadb: only the servers named
case "${1:-}" in
  start) for s in $SERVERS; do "start_$s"; done ;;
  stop) for s in $(echo $SERVERS | tr ' ' '\n' | tac); do stop_one "$s"; done ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
