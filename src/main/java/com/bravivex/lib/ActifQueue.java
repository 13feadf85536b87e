package com.bravivex.lib;

/**
 * A download waiting in FileAsync's queue; obj holds the JSONObject describing it.
 */
public class ActifQueue {

	/**
	 * Holds the JSONObject describing the download; the queue reads it back from here.
	 */
	public Object obj;

	public ActifQueue(int cmd, Object obj, Object orig) {
		this.obj = obj;
	}
}
