-- Stand-in for the app's user search service: XEP-0055 (jabber:iq:search) with data forms, for
-- prosody 0.12, loaded as the component "search.<host>". A get answers a form with the fields
-- "search" (text) and "Username" (boolean); a set with that form answers a result form with the
-- columns "jid" and "name", one item per user of user_search_host whose name contains the text.
local st = require "util.stanza";
local dataforms_new = require "util.dataforms".new;
local usermanager = require "core.usermanager";

local user_host = module:get_option_string("user_search_host", (module.host:gsub("^search%.", "")));

local search_form = dataforms_new {
	title = "User search";
	instructions = "Enter (part of) a user name.";
	{ name = "FORM_TYPE", type = "hidden", value = "jabber:iq:search" };
	{ name = "search", type = "text-single", label = "Search" };
	{ name = "Username", type = "boolean", label = "Username", value = true };
};

module:hook("iq-get/host/jabber:iq:search:query", function (event)
	event.origin.send(st.reply(event.stanza):query("jabber:iq:search")
		:text_tag("instructions", "Enter (part of) a user name.")
		:add_child(search_form:form()));
	return true;
end);

module:hook("iq-set/host/jabber:iq:search:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local form = stanza.tags[1]:get_child("x", "jabber:x:data");
	if not form then
		origin.send(st.error_reply(stanza, "modify", "bad-request", "Expected a data form"));
		return true;
	end
	local data = search_form:data(form);
	local text = (data.search or ""):lower();
	local reply = st.reply(stanza):query("jabber:iq:search")
		:tag("x", { xmlns = "jabber:x:data", type = "result" })
			:tag("reported")
				:tag("field", { var = "jid", label = "JID", type = "jid-single" }):up()
				:tag("field", { var = "name", label = "Name", type = "text-single" }):up()
			:up();
	if data.Username ~= false then
		for username in usermanager.users(user_host) do
			if username:lower():find(text, 1, true) then
				reply:tag("item")
					:tag("field", { var = "jid" }):text_tag("value", username .. "@" .. user_host):up()
					:tag("field", { var = "name" }):text_tag("value", username):up()
				:up();
			end
		end
	end
	origin.send(reply);
	return true;
end);
