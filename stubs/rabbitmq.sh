#!/bin/sh
# Starts the local RabbitMQ broker (Debian's rabbitmq-server) that the app's fridge-door consumer
# (utils/socket/RabbitConsumer.kt, host from -Dneurostore.rabbit.host) and the stand-in server use,
# and adds the user and password the app sends, with full rights on vhost "/". Safe to run twice.
set -e
USER_NAME='<RABBITMQ_USERNAME>'
USER_PASS='<RABBITMQ_PASSWORD>'
[ "$(id -u)" = 0 ] && SUDO= || SUDO=sudo

if [ ! -x /usr/sbin/rabbitmq-server ]; then
    export DEBIAN_FRONTEND=noninteractive
    $SUDO apt-get install -y --no-install-recommends rabbitmq-server \
        || { $SUDO apt-get update && $SUDO apt-get install -y --no-install-recommends rabbitmq-server; }
fi

if ! $SUDO rabbitmq-diagnostics -q ping >/dev/null 2>&1; then
    # Detached from this shell; its output goes to /var/log/rabbitmq/startup_log.
    $SUDO setsid /usr/sbin/rabbitmq-server </dev/null >/dev/null 2>&1 &
    tries=0
    until $SUDO rabbitmq-diagnostics -q ping >/dev/null 2>&1; do
        tries=$((tries + 1))
        [ $tries -le 90 ] || { echo "rabbitmq-server did not start" >&2; exit 1; }
        sleep 2
    done
fi
$SUDO rabbitmqctl -q await_startup

if $SUDO rabbitmqctl -q list_users | cut -f1 | grep -qxF "$USER_NAME"; then
    $SUDO rabbitmqctl -q change_password "$USER_NAME" "$USER_PASS"
else
    $SUDO rabbitmqctl -q add_user "$USER_NAME" "$USER_PASS"
fi
$SUDO rabbitmqctl -q set_permissions -p / "$USER_NAME" '.*' '.*' '.*'
echo "RabbitMQ is up on port 5672 with user $USER_NAME"
