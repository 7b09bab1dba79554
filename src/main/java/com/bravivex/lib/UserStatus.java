/*
 * Holds one user's id, availability text, terminal label and change time.
 */
package com.bravivex.lib;

public class UserStatus {

	public String user_id = "";
	public String availability = "NOT AVAILABLE";
	public String terminal_label = "";
	public long last_time_changed = 0;
	
}
