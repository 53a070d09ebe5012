/*
 * Supplies the database file name "alo.db" to the inherited DataBaseImpl and passes the context
 * through to it.
 */
package com.zalleria.alo.database;

import android.content.Context;

public class DataBaseService extends DataBaseImpl {

	public DataBaseService(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseName() {
		return "alo.db";
	}

}
