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

APT_UPDATED=""
need() { # file package...: installs the Debian packages when the file is missing
  [ -e "$1" ] && return 0
  [ -n "$APT_UPDATED" ] || { apt-get update -q >/dev/null; APT_UPDATED=1; }
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${@:2}" >/dev/null
}

. "$ROOT/configs/test-servers.properties"

test_user() { # the OS user of FTP and SFTP: a home folder, a shell of /etc/shells, not in /etc/ftpusers
  id "$TEST_USER" >/dev/null 2>&1 || useradd -m -s /bin/bash "$TEST_USER"
  echo "$TEST_USER:$TEST_PASSWORD" | chpasswd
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

start_mariadb() { # database etl, user etl/etl (configs/jdbc.properties)
  running mariadb && return 0
  need /usr/sbin/mariadbd mariadb-server
  rm -rf "$RUN/mariadb" && mkdir -p "$RUN/mariadb"
  mariadb-install-db --user=root --datadir="$RUN/mariadb" --skip-test-db > "$RUN/mariadb.log" 2>&1
  /usr/sbin/mariadbd --no-defaults --user=root --datadir="$RUN/mariadb" --socket="$RUN/mariadb.sock" \
      --pid-file="$RUN/mariadb/mariadbd.pid" --bind-address=127.0.0.1 --port="$MARIADB_PORT" --skip-name-resolve \
      >> "$RUN/mariadb.log" 2>&1 &
  echo $! > "$RUN/mariadb.pid"
  wait_port "$MARIADB_PORT" mariadb
  mariadb --no-defaults --socket="$RUN/mariadb.sock" -uroot -e "CREATE DATABASE IF NOT EXISTS etl;
      CREATE USER IF NOT EXISTS 'etl'@'%' IDENTIFIED BY 'etl'; GRANT ALL ON etl.* TO 'etl'@'%';"
}

start_vsftpd() { # FTP for the test user, passive ports FTP_PASV_MIN..MAX
  running vsftpd && return 0
  need /usr/sbin/vsftpd vsftpd
  test_user
  mkdir -p "$RUN/vsftpd-empty"
  cat > "$RUN/vsftpd.conf" <<CFG
listen=YES
listen_ipv6=NO
listen_address=127.0.0.1
listen_port=$FTP_PORT
background=NO
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
pasv_enable=YES
pasv_min_port=$FTP_PASV_MIN
pasv_max_port=$FTP_PASV_MAX
pasv_address=127.0.0.1
connect_from_port_20=NO
seccomp_sandbox=NO
isolate=NO
isolate_network=NO
utf8_filesystem=YES
pam_service_name=vsftpd
secure_chroot_dir=$RUN/vsftpd-empty
xferlog_enable=YES
vsftpd_log_file=$RUN/vsftpd-xfer.log
CFG
  /usr/sbin/vsftpd "$RUN/vsftpd.conf" > "$RUN/vsftpd.log" 2>&1 &
  echo $! > "$RUN/vsftpd.pid"
  wait_port "$FTP_PORT" vsftpd
}

start_sshd() { # SFTP for the test user
  running sshd && return 0
  need /usr/sbin/sshd openssh-server
  test_user
  mkdir -p /run/sshd
  [ -f "$RUN/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N "" -f "$RUN/ssh_host_ed25519_key"
  cat > "$RUN/sshd_config" <<CFG
Port $SSH_PORT
ListenAddress 127.0.0.1
HostKey $RUN/ssh_host_ed25519_key
PidFile none
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
UseDNS no
AllowUsers $TEST_USER
Subsystem sftp internal-sftp
CFG
  /usr/sbin/sshd -D -f "$RUN/sshd_config" -E "$RUN/sshd.log" &
  echo $! > "$RUN/sshd.pid"
  wait_port "$SSH_PORT" sshd
}

start_samba() { # Windows share SMB_SHARE for the test user, SMB1 (NT1) allowed for jcifs
  running samba && return 0
  need /usr/sbin/smbd samba
  test_user
  local d="$RUN/samba"
  rm -rf "$d" && mkdir -p "$d"/{private,state,lock,cache,pid,ncalrpc,share}
  chown "$TEST_USER" "$d/share"
  cat > "$d/smb.conf" <<CFG
[global]
server role = standalone server
interfaces = 127.0.0.1
bind interfaces only = yes
smb ports = $SMB_PORT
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
[$SMB_SHARE]
path = $d/share
read only = no
valid users = $TEST_USER
CFG
  printf '%s\n%s\n' "$TEST_PASSWORD" "$TEST_PASSWORD" | smbpasswd -c "$d/smb.conf" -s -a "$TEST_USER" >/dev/null
  smbd --foreground --debug-stdout -s "$d/smb.conf" > "$RUN/samba.log" 2>&1 &
  echo $! > "$RUN/samba.pid"
  wait_port "$SMB_PORT" samba
}

start_hdfs() { # HDFS MiniDFSCluster, name node hdfs://127.0.0.1:HDFS_PORT, one data node
  running hdfs && return 0
  rm -rf "$RUN/hdfs" && mkdir -p "$RUN/hdfs/tmp"
  local cp; cp=$(classpath hdfs)
  (cd "$RUN/hdfs" && exec java @"$ROOT/configs/jvm.options" -Djava.io.tmpdir="$RUN/hdfs/tmp" -cp "$cp" \
      org.apache.hadoop.mapreduce.MiniHadoopClusterManager -nomr -format -nnport "$HDFS_PORT" -datanodes 1) > "$RUN/hdfs.log" 2>&1 &
  echo $! > "$RUN/hdfs.pid"
  wait_port "$HDFS_PORT" hdfs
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
  wait_port 9300 elasticsearch && wait_port 9200 elasticsearch && record_store
}

record_store() { # FileFilterUtil's record store (db.type=index): es_index with both record types, keyword fields for its term queries
  need /usr/bin/curl curl
  local props="$ROOT/configs/config.properties" fields="" f
  for f in workflow_code workflow_run_id NodeCode NodeName filepath fileName memo; do fields="$fields\"$f\":{\"type\":\"keyword\"},"; done
  fields="{\"properties\":{$fields\"create_date\":{\"type\":\"date\"},\"update_date\":{\"type\":\"date\"}}}"
  curl -sf --retry 10 -XPUT "127.0.0.1:9200/$(sed -n 's/^es_index=//p' "$props")" -H 'Content-Type: application/json' -d \
      "{\"mappings\":{\"$(sed -n 's/^dg_es_doctype=//p' "$props")\":$fields,\"$(sed -n 's/^etl_es_doctype=//p' "$props")\":$fields}}" >/dev/null
}

stop_one() {
  if [ -f "$RUN/$1.pid" ]; then
    kill "$(cat "$RUN/$1.pid")" 2>/dev/null || true
    for _ in $(seq 1 30); do running "$1" || break; sleep 1; done
    running "$1" && kill -9 "$(cat "$RUN/$1.pid")" 2>/dev/null || true
    rm -f "$RUN/$1.pid"
  fi
}

SERVERS="zookeeper kafka rabbitmq arcgis mariadb vsftpd sshd samba hdfs elasticsearch"
[ $# -gt 1 ] && SERVERS="${*:2}"   # e.g. scripts/servers.sh start mariadb: only the servers named
case "${1:-}" in
  start) for s in $SERVERS; do "start_$s"; done ;;
  stop) for s in $(echo $SERVERS | tr ' ' '\n' | tac); do
      if declare -F "stop_$s" >/dev/null; then "stop_$s"; else stop_one "$s"; fi; done ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
