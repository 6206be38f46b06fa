/*
 * Full-size loading overlay: a layer filling its parent, tinted with a color resource, with a
 * spinner centered in it. The layer starts hidden. showProgress and hideProgress hand their change
 * to MyApplication.runOnMainThread and fade the layer in or out with the loading_alpha animations.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;

public class FNProgressBar extends FrameLayout
{
	private LinearLayout container;

	public FNProgressBar(Context context)
	{
		super(context);
		initView(context, R.color.black);
	}

	/**
	 * bgColor is a color resource id, not a color value, because it goes to setBackgroundResource;
	 * the other constructors pass R.color.black.
	 */
	public FNProgressBar(Context context, int bgColor)
	{
		super(context);
		initView(context, bgColor);
	}

	public FNProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, R.color.black);
	}

	private final void initView(Context context, int bgColor)
	{
		container = new LinearLayout(context);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		container.setBackgroundResource(bgColor);
		container.setGravity(Gravity.CENTER);
		container.setVisibility(View.GONE);

		ProgressBar pb = new ProgressBar(context);
		// The 80 is in raw pixels, so the spinner's on-screen size varies with screen density.
		pb.setLayoutParams(new LinearLayout.LayoutParams(80, 80));

		container.addView(pb);

		// The widget also asks to fill its own parent, so the tinted layer covers the whole area
		// it is added to.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(container);
	}

	public void showProgress()
	{
		if (container != null)
		{
			MyApplication.runOnMainThread(new Runnable() {
				@Override
				public void run()
				{
					// Skips the fade when the layer is already visible, so repeated calls don't
					// restart the animation.
					if (container.getVisibility() != View.VISIBLE)
					{
						container.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.loading_alpha_in));
						container.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	public void hideProgress()
	{
		if (container != null)
		{
			MyApplication.runOnMainThread(new Runnable() {
				@Override
				public void run()
				{
					// Likewise skips the fade-out when the layer is already gone.
					if (container.getVisibility() != View.GONE)
					{
						container.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.loading_alpha_out));
						container.setVisibility(View.GONE);
					}

				}
			});
		}
	}
}
