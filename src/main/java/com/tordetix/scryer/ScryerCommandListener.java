package com.tordetix.scryer;

/**
 * Answers the engine's commands that start with its prefix.
 */
public interface ScryerCommandListener {
	public String getCommandPrefix();

	public String handleCommand(String cmd, String paramJSON);
}
