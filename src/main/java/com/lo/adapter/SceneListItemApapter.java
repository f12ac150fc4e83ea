/*
 * Feeds a grid of scenes from the ScenesManager singleton and shows each scene's round icon and
 * name. The flag set by setIsDeleting decides, each time getView runs, whether a row shakes and
 * shows its delete mark or stays still with the mark hidden. Because the flag is only read in
 * getView, callers have to refresh the adapter after changing it. pos is only stored and returned
 * here, for use by callers.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.scenes.ScenesManager;
import com.lo.scenes.SingleScenes;
import com.lo.views.RoundImageView;

/**
 * 场景删除列表的Adapter
 */
public class SceneListItemApapter extends BaseAdapter {
	static class ViewHolder {
		RoundImageView imageView;
		TextView name;
		ImageView deleteImageView;
	}
	
	private Context context;
	private int pos = 0;
	private boolean isDeletingScenes = false;
	/**
	 * A single Animation instance is set on every row in delete mode; no row gets its own.
	 */
	private Animation shake;

	public SceneListItemApapter(Context ctx) {
		context = ctx;
		
		shake = AnimationUtils.loadAnimation(context, R.anim.delete_scenes_animation);
		shake.reset();
		// setFillAfter keeps the transform from the last frame once the animation ends, instead of
		// snapping the row back.
		shake.setFillAfter(true);
		shake.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getPos() {
		return pos;
	}

	@Override
	public int getCount() {
		return ScenesManager.getInstance().getScenesList().size();
	}

	@Override
	public SingleScenes getItem(int position) {
		return ScenesManager.getInstance().getScenesList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setIsDeleting(boolean b) {
		isDeletingScenes = b;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		SingleScenes scenes = getItem(position);
		
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.scenes_del_grid_item_layout, null);
			holder = new ViewHolder();
			holder.imageView = (RoundImageView) convertView.findViewById(R.id.image_scence_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_scence_name);
			holder.deleteImageView = (ImageView) convertView.findViewById(R.id.scence_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.name.setText(scenes.getScenesName());
		// The icon is set again on every call because a recycled row still holds the previous
		// scene's bitmap.
		holder.imageView.setImageBitmap(getItem(position).getIconBitmap());

		if (isDeletingScenes) {
			
			// 开始动画
			convertView.setAnimation(shake);
			// setAnimation only attaches the animation; the else branch calls clearAnimation so
			// that reused rows stop shaking once delete mode is turned off.
			holder.deleteImageView.setVisibility(View.VISIBLE);
		
		} else {
			
			holder.deleteImageView.setVisibility(View.GONE);
			
			// 结束动画
			convertView.clearAnimation();
		}

		return convertView;
	}

}
