#!/usr/bin/env bash
# Stand-in for the brokerage's API gateway: runs com.ib.client.Gateway (built into target/classes)
# with username, password, port and logon type. It execs java, so its pid is the gateway's own.
cd "$(dirname "$0")" || exit 1
exec java -cp ../target/classes com.ib.client.Gateway "$@"
