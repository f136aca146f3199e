#!/bin/bash
# Starts the XMPP server that the tests use (config in .ci/prosody.cfg.lua): Debian's prosody on
# 127.0.0.1:5222, domain localhost, with the test users alice and bob. Installs prosody if needed.
set -e
CFG="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
command -v prosody >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q prosody; }
(echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
# Each start begins with empty rosters
rm -rf /tmp/prosody-test/data
mkdir -p /tmp/prosody-test/data
prosodyctl --config "$CFG" register alice localhost alice-pass
prosodyctl --config "$CFG" register bob localhost bob-pass
nohup prosody --config "$CFG" > /tmp/prosody-test/stdout.log 2>&1 &
for i in $(seq 50); do
	(echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
	sleep 0.2
done
echo "prosody did not start, see /tmp/prosody-test/" >&2
exit 1
