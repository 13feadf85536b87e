package com.bravivex.lib;

/**
 * What a terminal user last reported: availability, terminal label and when it changed.
 */
public class UserStatus {

	public String user_id = "";
	public String availability = "";
	public String terminal_label = "";
	public long last_time_changed;

	/**
	 * Strings start empty and last_time_changed starts at 0.
	 */
	public UserStatus() {
	}
}
