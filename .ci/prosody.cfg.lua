-- Prosody configuration for the tests and tries: an XMPP server on loopback for the XMPP client
-- stand-in (Smack) to talk to. Domain localhost, plain TCP on 127.0.0.1:5222, no TLS and no
-- server-to-server. .ci/start-prosody.sh registers the test users and starts it.
run_as_root = true
prosody_user = "root"
data_path = "/tmp/prosody-test/data"
log = { info = "/tmp/prosody-test/prosody.log" }
certificates = "/tmp/prosody-test"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "vcard" }
modules_disabled = { "s2s", "offline" }
authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "localhost"

Component "conference.localhost" "muc"
