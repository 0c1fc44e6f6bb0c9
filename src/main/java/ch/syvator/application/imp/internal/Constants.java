/*
 * Shared keys: the plugin id naming status sources and the preference node, the shutdown-update
 * preference key, and a download location.
 */
package ch.syvator.application.imp.internal;

public class Constants {
	public static final String PLUGIN_ID = "ch.syvator.application.imp";
	
	public static final String PREFERENCE_BOOL_UPDATE_ON_SHUTDOWN = "updateOnShutdown";
	
	public static final String DEMO_DB_URL = "https://downloads.vendor.example/demoDB/demoDB.zip";
}
