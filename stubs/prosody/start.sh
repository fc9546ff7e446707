#!/usr/bin/env bash
# Starts the XMPP server stand-in (Debian's prosody with stubs/prosody/prosody.cfg.lua) on
# 127.0.0.1:5222 in the background, with fresh data, and registers the users the tests log in as.
set -eu
cd "$(dirname "$0")/../.."
export PROSODY_DATA=${PROSODY_DATA:-/tmp/prosody-data}
cfg=stubs/prosody/prosody.cfg.lua
# the packaged server (started by the package install) and this script's earlier one would hold the
# port. Debian's init script stops only a process named lua5.2, so prosodyctl, with the packaged
# configuration and its pidfile, stops it where the script does not.
if [ -x /etc/init.d/prosody ]; then
  /etc/init.d/prosody stop > /dev/null 2>&1 || true
  prosodyctl stop > /dev/null 2>&1 || true
fi
if [ -f "$PROSODY_DATA/prosody.pid" ]; then kill "$(cat "$PROSODY_DATA/prosody.pid")" 2> /dev/null && sleep 1 || true; fi
rm -rf "$PROSODY_DATA"
for u in alice bob carol; do prosodyctl --config $cfg register $u im-server.example pass; done
prosody --config $cfg -F < /dev/null > /tmp/prosody.out 2>&1 &
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
echo "prosody did not start" >&2; cat /tmp/prosody.out >&2; exit 1
