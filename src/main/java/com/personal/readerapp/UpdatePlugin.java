package com.personal.readerapp;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The note that a new version is out, posted on NotifyPlugin's "App updates" channel. */
@CapacitorPlugin(name = "Update")
public class UpdatePlugin extends Plugin {

	@PluginMethod public void showUpdate(final PluginCall call) {
		// A repeat replaces the earlier note, since it reuses ID_UPDATE.
		NotifyPlugin.post(getContext(), NotifyPlugin.CH_UPDATE, NotifyPlugin.ID_UPDATE,
			"Alexandrium update", "Alexandrium " + call.getString("version", "") + " is out.");
		call.resolve();
	}
}
