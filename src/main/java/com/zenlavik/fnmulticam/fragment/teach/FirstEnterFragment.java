/*
 * Shows the first-run tutorial as a pager with a row of dot indicators. onCreate builds one of two
 * adapters depending on AppConfig.teachPagerEnabled and AppConfig.wifiStepFirst. onCreateView
 * attaches that same adapter, hands it the pager, and wires the dots both ways through
 * pageListener and per-dot click handlers. When either flag is set, onResume keeps the window
 * immersive with a transparent status bar, and onPause restores a plain fullscreen layout.
 */
package com.zenlavik.fnmulticam.fragment.teach;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.widget.FNViewPager;

public class FirstEnterFragment extends BaseFragment {
	private ScreenScaler screenScaler;

	private TeachSlideAdapter slideAdapter;
	private TeachPagerAdapter pagerAdapter;

	private FNViewPager pager;
	private LinearLayout dotLayout;

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// The dot index is the child index in ll_select, so dots must sit there in page order;
			// children that are not ImageViews still take up an index.
			for (int index = 0; index < dotLayout.getChildCount(); index++) {
				View view = dotLayout.getChildAt(index);
				if (view instanceof ImageView) {
					((ImageView) view).setImageResource(index == position ? R.drawable.teach_dot_selected : R.drawable.teach_dot);
				}
			}
		}
	};

	public static void show(boolean isBack) {
		FNFragmentManager.showFragment(new FirstEnterFragment(), isBack);
	}
	private void setTransparentStatusBar() {
		Window w = this.getActivity().getWindow();
		if (w != null) {
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Hides the navigation bar; IMMERSIVE_STICKY lets a swipe reveal it briefly without
			// leaving immersive mode.
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// setStatusBarColor exists only from API 21.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				w.setStatusBarColor(Color.TRANSPARENT);
		}
	}
	private void setLayoutFullscreen() {
		Window w = this.getActivity().getWindow();
		if (w != null) {
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Same fullscreen layout but without hiding navigation, so the next screen gets the
			// navigation bar back.
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

		// Only the adapter built here is non-null, so the test in onCreateView must stay its exact
		// complement.
		if (AppConfig.teachPagerEnabled || AppConfig.wifiStepFirst)
			pagerAdapter = new TeachPagerAdapter(getActivity());
		else
			slideAdapter = new TeachSlideAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getActionBar().setLeftIcon(0, null);
		getActionBar().setTitleAndMsg(null, null);
		getActionBar().hideAll();

		View view = inflater.inflate(R.layout.fragment_teach, null);
		screenScaler.scaleView(view);

		pager = (FNViewPager) view.findViewById(R.id.vp);
		dotLayout = (LinearLayout) view.findViewById(R.id.ll_select);

		if(!AppConfig.teachPagerEnabled && !AppConfig.wifiStepFirst ) {
			slideAdapter.setPager(pager);
			pager.setAdapter(slideAdapter);
		} else {
			pagerAdapter.setPager(pager);
			pager.setAdapter(pagerAdapter);
		}


		pager.setOnPageChangeListener(pageListener);

		// Called by hand because setting the listener does not fire it; this marks dot 0 before
		// any swipe.
		pageListener.onPageSelected(0);

		for (int i = 0; i < dotLayout.getChildCount(); i++) {
			View v = dotLayout.getChildAt(i);
			if (v instanceof ImageView) {
				// Copied into a final local for the anonymous listener; the child index doubles as
				// the page index.
				final int index = i;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pager.setCurrentItem(index);
					}
				});
			}
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter, which holds a reference to this pager, before the view tree goes
		// away.
		pager.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (AppConfig.teachPagerEnabled || AppConfig.wifiStepFirst) {
			Window w = this.getActivity().getWindow();
			if (w != null) {
				// The listener is dropped before the flags are restored, so the immersive setup is
				// not reapplied after leaving.
				w.getDecorView().setOnSystemUiVisibilityChangeListener(null);
				setLayoutFullscreen();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppConfig.teachPagerEnabled || AppConfig.wifiStepFirst) {
			Window w = this.getActivity().getWindow();
			if (w != null) {
				// Reapplies the immersive flags whenever system UI visibility changes, for example
				// after the bars are shown.
				w.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						setTransparentStatusBar();
					}
				});
				setTransparentStatusBar();
			}
		}
	}


}
