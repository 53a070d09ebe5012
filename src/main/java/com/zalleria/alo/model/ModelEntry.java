/*
 * Pairs each model with its index; from turns a list into entries numbered from 0, and turns a
 * null list into an empty one.
 */
package com.zalleria.alo.model;

import java.util.ArrayList;
import java.util.List;

public class ModelEntry<M> {
	public ModelEntry(int key, M data) {
		mKey = key;
		mData = data;
	}

	int mKey;
	M mData;

	public int getKey() { return mKey; }
	public M getModel() { return mData; }

	/**
	 * Example: ["a", null] gives (0, "a") and (1, null); null elements are kept.
	 */
	public static <M> List<ModelEntry<M>> from(List<M> list) {
		List<ModelEntry<M>> ret = new ArrayList<>();
		if (list == null)
			return ret;

		int i = 0;
		int size = list.size();
		for (; i < size; ++i) {
			M m = list.get(i);
			ret.add(new ModelEntry<M>(i, m));
		}
		return ret;
	}
}
