/*
 * A per-row view cache stored as a SparseArray in the root view's tag.
 */
package com.lo.util;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches a row's findViewById lookups in the row's tag, so a recycled row finds its views
 * without walking the tree again.
 */
public class CommonViewHolder {

	/**
	 * The view with id anywhere under root (root itself included), or null.
	 */
	@SuppressWarnings("unchecked")
	public static View get(View root, int id) {
		// The tag must be unused or already this SparseArray; any other tag makes the cast fail.
		SparseArray<View> holder = (SparseArray<View>) root.getTag();
		if (holder == null) {
			holder = new SparseArray<View>();
			root.setTag(holder);
		}
		View child = holder.get(id);
		if (child == null) {
			child = root.findViewById(id);
			// A miss stores null, so an id that is absent is looked up again on every call.
			holder.put(id, child);
		}
		return child;
	}

}
