/*
 * Response model for a URL-lengthening call: status fields plus a nested Result holding type, url
 * and link.
 */
package flipboard.model;

import json.SerializableBase;

public class LengthenURLResponse extends SerializableBase {
	public boolean success;
	public int code;
	public int time;
	public Result result;
	
	public static class Result extends SerializableBase {
		public String type;
		public String url;
		public String link;
	}
}
