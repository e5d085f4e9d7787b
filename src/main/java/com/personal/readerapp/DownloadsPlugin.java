package com.personal.readerapp;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity under the name "Downloads"; no method of it is called yet. */
@CapacitorPlugin(name = "Downloads")
public class DownloadsPlugin extends Plugin {
}
