package com.bravivex.lib;

/**
 * One content plugin whose records come from the local server: its key, the message code its
 * records are handled under (cmdid: 400 local video, 500 local image, 167 specialists, 350 scroll
 * text, any other a generic list), the record fields it uses and its last sync time.
 */
public class ActifPluggin {

	/**
	 * Names the plugin in its sync meta key <keyid>_sync_<venueid> and in the keyid parameter of
	 * the local-server fetch.
	 */
	public String keyid = "";
	/**
	 * For cmdid 167, ChkServer reads the sync point from the venue's <venueid>_specialist
	 * sync_date instead.
	 */
	public int cmdid = 0;
	/** "update_time" (cmdid 400) or "last_sync" (cmdid 500) makes a record advance the sync point. */
	public String line1_field = "";
	/** The record field naming the plugin's file; "" when it has none. */
	public String file_field = "";
	/** The record field holding a full download link for that file. */
	public String link_field = "";
	/** The record field whose value makes the download's id unique. */
	public String attach_id = "";
	/** The record field compared with the stored sync point. */
	public String sync_field = "last_sync";
	/** Files are kept under /<keyid>/ on the local server and on the device. */
	public boolean subfolder = false;
	/** When this plugin's data last changed, in milliseconds. */
	public long last_sync = 0;
}
