/*
 * Holds a found flag and a matching entry; the one-argument constructor leaves entry null.
 */
package com.zalleria.alo.model;

public class ModelResult {

	public boolean exist;
	public ModelEntry<?> entry;

	public ModelResult(boolean exist,
					   ModelEntry<?> entry) {
		this.exist = exist;
		this.entry = entry;
	}

	public ModelResult(boolean exist) {
		this.exist = exist;
	}

}
