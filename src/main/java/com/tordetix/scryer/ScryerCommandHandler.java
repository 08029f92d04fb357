/*
 * Dispatches a command to the first registered listener whose prefix it starts with, returning
 * that listener's answer, or an empty string when none matches or one throws.
 */
package com.tordetix.scryer;

import java.util.Vector;

public class ScryerCommandHandler {
	protected static Vector<ScryerCommandListener> commandListeners = new Vector<ScryerCommandListener>();

	public static String handleCommand(String cmd, String paramJSON) {
		try {
			for(int i = 0; i < commandListeners.size(); i++) {
				String prefix = commandListeners.get(i).getCommandPrefix();

				if(cmd.startsWith(prefix))
					return commandListeners.get(i).handleCommand(cmd, paramJSON);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}

		return "";
	}

	public static void addCommandListener(ScryerCommandListener listener) {
		// Remove then add keeps each listener once, at the end.
		commandListeners.remove(listener);
		commandListeners.add(listener);
	}

	public static void removeCommandListener(ScryerCommandListener listener) {
		commandListeners.remove(listener);
	}
}
