#!/usr/bin/env bash
# Starts, on loopback, the servers the tests and the example use; a server already up is left as it is.
#   Redis 6379; Redis master 6380 watched by a Sentinel on 26379 (mymaster);
#   Redis Cluster 7000-7002 (three masters); memcached 11211.
set -euo pipefail
dir=${IPU_CACHE_SERVERS_DIR:-/tmp/ipu-cache-servers}
mkdir -p "$dir"

up() { redis-cli -p "$1" ping >/dev/null 2>&1; }

redis() {
    local port=$1; shift
    up "$port" || redis-server --bind 127.0.0.1 --port "$port" --daemonize yes --save '' --appendonly no \
        --dir "$dir" --pidfile "$dir/$port.pid" --logfile "$dir/$port.log" "$@"
}

redis 6379
redis 6380

if ! up 26379; then
    printf 'bind 127.0.0.1\nport 26379\ndaemonize yes\ndir %s\nlogfile %s/26379.log\nsentinel monitor mymaster 127.0.0.1 6380 1\n' \
        "$dir" "$dir" > "$dir/sentinel.conf"
    redis-sentinel "$dir/sentinel.conf"
fi

if ! (up 7000 && up 7001 && up 7002); then
    for port in 7000 7001 7002; do
        redis-cli -p "$port" shutdown nosave >/dev/null 2>&1 || true
        rm -f "$dir/nodes-$port.conf"
    done
    sleep 1
    for port in 7000 7001 7002; do
        redis "$port" --cluster-enabled yes --cluster-config-file "nodes-$port.conf"
    done
fi

if ! printf 'stats\r\nquit\r\n' | timeout 2 bash -c 'cat > /dev/tcp/127.0.0.1/11211' 2>/dev/null; then
    memcached -d -u root -l 127.0.0.1 -p 11211
fi

for i in $(seq 1 50); do
    up 6379 && up 6380 && up 7000 && up 7001 && up 7002 && up 26379 && break
    sleep 0.2
done
if redis-cli -p 7000 cluster info | grep -q 'cluster_known_nodes:1\b'; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
fi
for i in $(seq 1 100); do
    redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok' \
        && redis-cli -p 26379 sentinel get-master-addr-by-name mymaster | grep -q 6380 && exit 0
    sleep 0.2
done
echo "servers did not come up; logs in $dir" >&2
exit 1
