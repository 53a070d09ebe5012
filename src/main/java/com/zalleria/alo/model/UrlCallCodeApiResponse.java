/*
 * Gson target for a response carrying user_direct_code, read through getUrlCallCode, and success,
 * kept as a String.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UrlCallCodeApiResponse {
	@SerializedName("user_direct_code")
	@Expose
	private String user_direct_code;

	@SerializedName("success")
	@Expose
	private String success;

	public String getUrlCallCode(){return user_direct_code;}
	public String getSuccess(){return success;}
}
