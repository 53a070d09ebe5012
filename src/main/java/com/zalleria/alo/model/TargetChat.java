/*
 * Carries the peer of a chat, built either by chained setters or by parse from a Bundle, and
 * written out as Intent extras by either getData method. Both directions use the same five keys,
 * so an Intent from getData can be read back by passing its extras to parse.
 */
package com.zalleria.alo.model;

import android.content.Intent;
import android.os.Bundle;

/**
 * Target of a chat (callee or caller).
 * <pre>
 * {@code
 * TargetChat
 *      role
 *      uid
 *      type : friend | history | direct
 *      display_name
 *      region
 * }
 * </pre>
 */
public class TargetChat {
	public static final String TARGET_ROLE_CALLEE = "callee";
	public static final String TARGET_ROLE_CALLER = "caller";

	public static final String EXTRA_ROLE = "role";
	public static final String EXTRA_UID = "uid";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_DISPLAYNAME = "display_name";
	public static final String EXTRA_REGION = "region";
	/**
	 * Neither parse nor getData reads or writes this key.
	 */
	public static final String EXTRA_PUSH_ROUTED = "push_routed";

	public static final String TYPE_HISTORY = "history";
	public static final String TYPE_URL = "direct";
	public static final String TYPE_FRIEND = "friend";

	public String role;
	public String uid;
	public String type;
	public String displayname;
	public String region;

	public void parse(Bundle extra) {
		// getString returns the default when the key is absent or holds null, so a null field sent
		// through getData comes back as "".
		role = extra.getString(EXTRA_ROLE, "");
		uid = extra.getString(EXTRA_UID, "");
		type = extra.getString(EXTRA_TYPE, "");
		displayname = extra.getString(EXTRA_DISPLAYNAME, "");
		region = extra.getString(EXTRA_REGION, "");
	}

	public TargetChat role(String role) {
		this.role = role;
		return this;
	}

	public TargetChat uid(String uid) {
		this.uid = uid;
		return this;
	}

	public TargetChat type(String type) {
		this.type = type;
		return this;
	}

	public TargetChat displayname(String displayname) {
		this.displayname = displayname;
		return this;
	}

	public TargetChat region(String region) {
		this.region = region;
		return this;
	}

	public Intent getData() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_ROLE, role);
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_DISPLAYNAME, displayname);
		intent.putExtra(EXTRA_REGION, region);
		return intent;
	}

	/**
	 * Adds the same extras as the no-argument form to the caller's Intent, replacing any values
	 * already stored under those keys.
	 */
	public void getData(Intent intent) {
		intent.putExtra(EXTRA_ROLE, role);
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_DISPLAYNAME, displayname);
		intent.putExtra(EXTRA_REGION, region);
	}
}
