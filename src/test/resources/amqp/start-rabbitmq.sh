#!/bin/bash
# Installs (Debian package), starts and waits for the local RabbitMQ broker that the AMQP data
# source and event source tests use: guest/guest on 127.0.0.1:5672. Idempotent.
set -e
if ! command -v rabbitmq-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server >/dev/null
fi
rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached
for i in $(seq 1 60); do
  rabbitmqctl -q status >/dev/null 2>&1 && break
  sleep 2
done
rabbitmqctl -q await_startup
