package com.bravivex.lib;

import android.view.View;

/**
 * A server command waiting in coreAsync's queue, with its target and origin views and its own
 * query string.
 */
public class ActionQueue {

	public int cmd;
	public View obj;
	public View orig;
	/**
	 * An empty string keeps coreAsync's current query; a non-empty one replaces it when this entry
	 * runs.
	 */
	public String querystr;

	public ActionQueue(int cmd, View obj, View orig, String querystr) {
		this.cmd = cmd;
		this.obj = obj;
		this.orig = orig;
		this.querystr = querystr;
	}

	/**
	 * No query string of its own: querystr is empty, so coreAsync keeps its current one.
	 */
	public ActionQueue(int cmd, View obj, View orig) {
		this(cmd, obj, orig, "");
	}
}
