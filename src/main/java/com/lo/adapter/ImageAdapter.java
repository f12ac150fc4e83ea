/*
 * Adapts a list of bitmaps to a Gallery, one ImageView per bitmap. Rows read the list on every
 * bind, so any change to it, made here or by the caller, shows after notifyDataSetChanged.
 */
package com.lo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows a list of bitmaps in a Gallery. The list is the caller's own, so bitmaps added here are
 * added to it.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private List<Bitmap> mBitmaps;

	public ImageAdapter(Context context, List<Bitmap> bitmaps) {
		this.context = context;
		this.mBitmaps = bitmaps;
	}

	/**
	 * Rows change only after notifyDataSetChanged is called.
	 */
	public void addBitmap(int position, Bitmap bitmap) {
		// List.add with an index shifts later bitmaps up by one, and a position above the size
		// throws IndexOutOfBoundsException. For example, adding at 0 to [a, b] gives [new, a, b].
		mBitmaps.add(position, bitmap);
	}

	@Override
	public int getCount() {
		return mBitmaps.size();
	}

	@Override
	public Bitmap getItem(int position) {
		return mBitmaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// FIT_CENTER with adjusted bounds keeps each bitmap's aspect ratio inside the
			// wrap-content cell.
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
					Gallery.LayoutParams.WRAP_CONTENT));
		}
		imageView.setImageBitmap(getItem(position));
		return imageView;
	}
}
