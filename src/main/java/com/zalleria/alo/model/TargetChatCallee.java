/*
 * Holds the callee side of a target chat. parse reads push, request, cid and code from a Bundle on
 * top of what the superclass reads, and both getData forms write the same four keys back into an
 * Intent. getMessage turns a "target_call"/"call" pair into localized notification text, and
 * getTypeCode maps the type string to a number. Instances come only from create(Bundle), which
 * parses while constructing.
 */
package com.zalleria.alo.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalleria.alo.R;
import com.zalleria.alo.manager.AndroidContext;

public class TargetChatCallee extends TargetChat {
	public static final String EXTRA_PUSH = "push";
	public static final String EXTRA_REQUEST = "request";
	public static final String EXTRA_CID = "cid";
	public static final String EXTRA_CODE = "code";

	public String push;
	public String request;
	public String cid;
	public String code;

	public static TargetChatCallee create(Bundle bundle) {
		return new TargetChatCallee(bundle);
	}

	private TargetChatCallee(Bundle bundle) {
		parse(bundle);
	}

	@Override
	public void parse(Bundle bundle) {
		super.parse(bundle);
		// getString with a default gives "" for a missing key, so after parsing getMessage can
		// call equals on push and request.
		push = bundle.getString(EXTRA_PUSH,"");
		request = bundle.getString(EXTRA_REQUEST,"");
		cid = bundle.getString(EXTRA_CID,"");
		code = bundle.getString(EXTRA_CODE,"");
	}

	public String getMessage() {
		Context context = AndroidContext.instance().getApplication();
		String message = "";

		// Only push "target_call" with request "call" yields text; the "cancel" branch and every
		// other pair return "".
		if(push.equals("target_call") && request.equals("call")) {
			message = context.getString(R.string.videocall_push_message,displayname);
		}
		else if(push.equals("target_call") && request.equals("cancel")) {
		}

		return message;
	}

	public int getTypeCode() {
		if(type.equals("friend"))
			return 18;
		else if(type.equals("history"))
			return 20;
		else if(type.equals("direct"))
			return 17;
		else
			throw new IllegalArgumentException("TargetChatSpec needs type of friend or history or url chat.");
	}

	@Override
	public Intent getData() {
		Intent intent = super.getData();
		intent.putExtra(EXTRA_PUSH,push);
		intent.putExtra(EXTRA_REQUEST,request);
		intent.putExtra(EXTRA_CID, cid);
		intent.putExtra(EXTRA_CODE, code);
		return intent;
	}

	@Override
	public void getData(Intent intent) {
		super.getData(intent);
		intent.putExtra(EXTRA_PUSH,push);
		intent.putExtra(EXTRA_REQUEST,request);
		intent.putExtra(EXTRA_CID, cid);
		intent.putExtra(EXTRA_CODE, code);
	}
}
