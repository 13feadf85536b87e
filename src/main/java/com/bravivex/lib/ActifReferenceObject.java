package com.bravivex.lib;

/**
 * A plugin sync reply: the plugin it belongs to and one record (JSONObject), the whole list
 * (JSONArray) or nothing.
 */
public class ActifReferenceObject {

	public ActifPluggin actifPluggin;
	/**
	 * JSONObject with arg1=0, JSONArray with arg1=1, null with the arg1=2 done reply.
	 */
	public Object obj;

	public ActifReferenceObject(ActifPluggin actifPluggin, Object obj) {
		this.actifPluggin = actifPluggin;
		this.obj = obj;
	}
}
