/*
 * Turns a push payload, given as a Bundle or a string map, into nine public string fields. A
 * missing key becomes "", so the equals checks in validate and getPushMessage never see null.
 * validate decides whether the payload is a kind the app handles. getPushMessage builds the
 * user-facing text for it. getData writes the fields back as Intent extras under the same keys
 * they were read from.
 */
package com.zalleria.alo.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalleria.alo.R;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.util.AloApplicationPrefs;

import java.util.Map;

public class AloGcmMessage {
	/**
	 * These fields are filled by either parse overload and are "" rather than null when the
	 * payload lacks the key.
	 */
	public String push;
	public String type;
	public String request;
	public String cid;
	public String uid;
	public String code;
	public String displayname;
	public String msg;
	public String url;
	
	/**
	 * The same keys are used for reading and writing. For example, create(intent.getExtras()) on
	 * an intent filled by getData restores the same field values.
	 */
	public static final String EXTRA_PUSH = "push";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_REQUEST = "request";
	public static final String EXTRA_CID = "cid";
	public static final String EXTRA_UID = "uid";
	public static final String EXTRA_CODE = "code";
	/**
	 * The wire key is "display_name" even though the field is named displayname.
	 */
	public static final String EXTRA_DISPLAYNAME = "display_name";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_URL = "url";

	// value
	public static final String PUSH_TARGET_CALL = "target_call";
	/**
	 * Values of the push field that validate accepts and that getPushMessage turns into text.
	 */
	public static final String PUSH_FRIEND = "friend";
	public static final String PUSH_INVENTORY = "inventory";
	public static final String PUSH_LIKE = "like";
	public static final String PUSH_ANNOUNCEMENT = "announcement";
	public static final String PUSH_WARNING = "warning";

	private AloGcmMessage(Map<String, String> message) {
		parse(message);
	}

	private AloGcmMessage(Bundle bundle) {
		parse(bundle);
	}

	public static AloGcmMessage create(Bundle bundle) {
		return new AloGcmMessage(bundle);
	}

	public static AloGcmMessage create(Map<String, String> message) {
		return new AloGcmMessage(message);
	}
	
	/**
	 * Bundle.getString with a default returns "" both when the key is absent and when it maps to
	 * null.
	 */
	public void parse(Bundle extras) {
		push = extras.getString(EXTRA_PUSH, "");
		type = extras.getString(EXTRA_TYPE, "");
		request = extras.getString(EXTRA_REQUEST, "");
		cid = extras.getString(EXTRA_CID, "");
		uid = extras.getString(EXTRA_UID, "");
		code = extras.getString(EXTRA_CODE, "");
		displayname = extras.getString(EXTRA_DISPLAYNAME, "");
		msg = extras.getString(EXTRA_MESSAGE, "");
		url = extras.getString(EXTRA_URL, "");
	}
	
	public void parse(Map<String, String> extras) {
		push = getMapValue(extras, EXTRA_PUSH);
		type = getMapValue(extras, EXTRA_TYPE);
		request = getMapValue(extras, EXTRA_REQUEST);
		cid = getMapValue(extras, EXTRA_CID);
		uid = getMapValue(extras, EXTRA_UID);
		code = getMapValue(extras, EXTRA_CODE);
		displayname = getMapValue(extras, EXTRA_DISPLAYNAME);
		msg = getMapValue(extras, EXTRA_MESSAGE);
		url = getMapValue(extras, EXTRA_URL);
	}
	
	/**
	 * Returns "" for an absent key. For example, the map {push: "like"} leaves type, uid and every
	 * other field as "".
	 */
	private static String getMapValue(Map<String, String> extras, String key) {
		String value = extras.get(key);
		return (value == null) ? "" : value;
	}

	/**
	 * Builds a new Intent that carries all nine fields, including empty ones.
	 */
	public Intent getData() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_PUSH, push);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_REQUEST, request);
		intent.putExtra(EXTRA_CID, cid);
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_CODE, code);
		intent.putExtra(EXTRA_DISPLAYNAME, displayname);
		intent.putExtra(EXTRA_MESSAGE, msg);
		intent.putExtra(EXTRA_URL, url);
		return intent;
	}

	/**
	 * Same as getData(), but fills a caller-supplied intent and overwrites any extras it already
	 * has under these keys.
	 */
	public void getData(Intent intent) {
		intent.putExtra(EXTRA_PUSH, push);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_REQUEST, request);
		intent.putExtra(EXTRA_CID, cid);
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_CODE, code);
		intent.putExtra(EXTRA_DISPLAYNAME, displayname);
		intent.putExtra(EXTRA_MESSAGE, msg);
		intent.putExtra(EXTRA_URL, url);
	}

	/**
	 * The branches are tested in order, and the first match wins. A call cancel and any
	 * combination not listed both yield "". For example, push "friend", type "request" and
	 * displayname "A" produce the addfriend_noti text formatted with "A". Announcement and warning
	 * pass msg through unchanged. The context comes from the application held by AndroidContext.
	 */
	public String getPushMessage() {
		String message = "";
		Context context = AndroidContext.instance().getApplication();
		if (push.equals(PUSH_TARGET_CALL) && request.equals("call")) {
			message = context.getString(R.string.videocall_push_message, displayname);
		} else if (push.equals(PUSH_TARGET_CALL) && request.equals("cancel")) {
			message = "";
		} else if (push.equals(PUSH_FRIEND) && type.equals("request")) {
			message = String.format(context.getString(R.string.addfriend_noti), displayname);
		} else if (push.equals(PUSH_INVENTORY) && type.equals("gift_star")) {
			message = context.getString(R.string.stargift_noti);
		} else if (push.equals(PUSH_ANNOUNCEMENT) || push.equals(PUSH_WARNING)) {
			message = msg;
		} else if (push.equals(PUSH_LIKE)) {
			message = context.getString(R.string.receive_like, displayname);
		}
		return message;
	}

	/**
	 * A target_call must be either a "call" with a non-empty uid that differs from this user's
	 * stored uid, or a "cancel". A friend push needs type "request", and an inventory push needs
	 * "gift_star". Announcement, warning and like are accepted with no further checks. Any other
	 * push value, including "", is rejected.
	 */
	public boolean validate() {
		if (push == null || push.length() == 0) {
			return false;
		}

		if (push.equals(PUSH_TARGET_CALL)) {
			if (request.equals("call")) {
				if (TextUtils.isEmpty(uid)) {
					return false;
				}
				// If "user_info_uid" is not stored, selfUid is "" and cannot equal the non-empty
				// uid checked above, so the call is accepted.
				AloApplicationPrefs preferences = AloApplicationPrefs.getPrefs();
				String selfUid = preferences.getString("user_info_uid", "");
				// 자기 자신이 보낸 호출 푸시는 받지 않는다.
				if (uid.equals(selfUid)) {
					return false;
				}
			} else if (!request.equals("cancel")) {
				return false;
			}
		} else if (push.equals(PUSH_FRIEND)) {
			if (!type.equals("request")) {
				return false;
			}
		} else if (push.equals(PUSH_INVENTORY)) {
			if (!type.equals("gift_star")) {
				return false;
			}
		} else if (push.equals(PUSH_ANNOUNCEMENT) || push.equals(PUSH_WARNING) || push.equals(PUSH_LIKE)) {
			return true;
		} else {
			return false;
		}
		return true;
	}
}
