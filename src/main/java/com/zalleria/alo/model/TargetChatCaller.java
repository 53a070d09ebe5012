/*
 * Holds the caller side of a target chat: it adds a code to the superclass fields, carries it
 * through Bundle and Intent, and makeSpec packs type, uid and code into a TargetChatSpec for the
 * network layer.
 */
package com.zalleria.alo.model;

import android.content.Intent;
import android.os.Bundle;

import com.zalleria.alo.network.TargetChatSpec;

public class TargetChatCaller extends TargetChat {
	public static final String EXTRA_CODE = "code";

	public String code;

	public static TargetChatCaller create() {
		return new TargetChatCaller();
	}

	public static TargetChatCaller create(Bundle bundle) {
		return new TargetChatCaller(bundle);
	}

	/**
	 * Only this no-argument path sets the role to "caller"; the Bundle path leaves the role to
	 * parse.
	 */
	private TargetChatCaller() {
		role("caller");
	}

	private TargetChatCaller(Bundle bundle) {
		parse(bundle);
	}



	@Override
	public void parse(Bundle bundle) {
		super.parse(bundle);
		code = bundle.getString(EXTRA_CODE,"");
	}


	public TargetChatSpec makeSpec() {
		return new TargetChatSpec()
				.type(type)
				.uid(uid)
				.urlCode(code)
				.build();
	}

	public TargetChatCaller urlCode(String code) {
		this.code = code;
		return this;
	}

	@Override
	public Intent getData() {
		Intent intent = super.getData();
		intent.putExtra(EXTRA_CODE, code);
		return intent;
	}

	@Override
	public void getData(Intent intent) {
		super.getData(intent);
		intent.putExtra(EXTRA_CODE,code);
	}
}
