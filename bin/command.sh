#!/usr/bin/env bash
# Starts the gateway for one account: command.sh <username> <password> <port> <logonType>.
# The gateway runs as this script's child, so that pgrep -P finds it. IB_GATEWAY names the
# command that starts it; where it is unset, the stand-in in stubs/ runs.
${IB_GATEWAY:-"$(dirname "$0")/../stubs/gateway.sh"} "$@"
exit $?
