-- Stand-in for the app's XMPP server: configuration for Debian's prosody 0.12, loopback only.
-- Start (foreground, from the project root):
--   PROSODY_DATA=/tmp/prosody-data prosody --config stubs/prosody/prosody.cfg.lua -F
-- Users: prosodyctl --config stubs/prosody/prosody.cfg.lua register alice im-server.example pass
-- Data, log and pidfile go to $PROSODY_DATA (default /tmp/prosody-data).
local data = os.getenv("PROSODY_DATA") or "/tmp/prosody-data"
-- this file's folder, made absolute: prosody changes into data_path once started
local here = debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$") or "."
if here:sub(1, 1) ~= "/" then here = require "lfs".currentdir() .. "/" .. here end
os.execute("mkdir -p '" .. data .. "'")

data_path = data
certificates = data
pidfile = data .. "/prosody.pid"
log = { info = data .. "/prosody.log" }
run_as_root = true
plugin_paths = { here .. "/modules" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "register";
	"ping"; "version"; "posix";
}
modules_disabled = { "s2s"; "s2s_auth_certs"; "tls" }

VirtualHost "im-server.example"
	-- here, not global: the MUC component would list it among its rooms too
	disco_items = { { "conference.xmpp.example", "Chatrooms" } }

Component "conference.xmpp.example" "muc"
	name = "Chatrooms"
	restrict_room_creation = false
	muc_room_default_public = true

Component "search.im-server.example" "user_search"
	name = "User search"
	user_search_host = "im-server.example"
