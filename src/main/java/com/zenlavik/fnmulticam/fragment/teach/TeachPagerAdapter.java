/*
 * Builds the five tutorial pages from one shared layout, choosing for each position which sections
 * appear and which strings and images fill them. Each instantiateItem call inflates a fresh page,
 * scales it with the ScreenScaler, configures it, attaches the single shared click listener, and
 * adds it to the container; destroyItem removes it again. With AppConfig.wifiStepFirst the
 * contents of pages 2 and 3 swap, while the number images still follow the position. The listener
 * opens Wi-Fi settings, leaves for LiveFragment, or advances the pager given through setPager.
 */
package com.zenlavik.fnmulticam.fragment.teach;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.widget.FNViewPager;

/**
 * Adapter for the teach pages
 */
public class TeachPagerAdapter extends PagerAdapter {

	private Activity activity;
	/**
	 * Set by setPager; until then the next button does nothing.
	 */
	private FNViewPager pager;
	private ScreenScaler screenScaler;

	public TeachPagerAdapter(Activity activity) {
		this.activity = activity;
		screenScaler = new ScreenScaler(activity, 1080, 1920, 0);
	}

	public void setPager(FNViewPager pager) {
		this.pager = pager;
	}

	/**
	 * Groups one page's view lookups; a new holder is made for each instantiateItem call and
	 * nothing keeps it afterwards.
	 */
	private class PageHolder {
		RelativeLayout bannersLayout;
		RelativeLayout stepTitleLayout;
		ImageView numberImage;
		TextView titleText;
		ImageView diagramImage;
		LinearLayout stepLayout;
		LinearLayout cameraLayout;
		TextView descriptionText;
		ImageView closeButton;
		TextView nextButton;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		// Removes the view that instantiateItem added; the object is that view itself.
		container.removeView(view);
	}

	@Override
	public int getCount() {
		// The last index, 4, is also hard-coded in the next-button handler, so the two must change
		// together.
		return 5;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells ViewPager that no page keeps its place, so notifyDataSetChanged
		// destroys and rebuilds every page.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		PageHolder pageHolder = new PageHolder();
		// Inflated with no parent so it can be added to the container by hand below.
		View converter = LayoutInflater.from(activity).inflate(R.layout.adapter_cedar_teachitem, null);
		screenScaler.scaleView(converter);

		pageHolder.bannersLayout = (RelativeLayout) converter.findViewById(R.id.rl_banners);
		pageHolder.stepTitleLayout = (RelativeLayout) converter.findViewById(R.id.rl_step_title);
		pageHolder.numberImage = (ImageView) converter.findViewById(R.id.iv_number);
		pageHolder.titleText = (TextView) converter.findViewById(R.id.tv_title);
		pageHolder.diagramImage = (ImageView) converter.findViewById(R.id.iv_interpretation_diagram);
		pageHolder.stepLayout = (LinearLayout) converter.findViewById(R.id.ll_connecting_step);
		pageHolder.cameraLayout = (LinearLayout) converter.findViewById(R.id.ll_connecting_camera);
		pageHolder.descriptionText = (TextView) converter.findViewById(R.id.tv_description);
		pageHolder.closeButton = (ImageView) converter.findViewById(R.id.iv_close);
		pageHolder.nextButton = (TextView) converter.findViewById(R.id.tv_next);

		// Page 0 is the intro: banners instead of a numbered title, no step list, and a next
		// button.
		if (position == 0) {
			pageHolder.bannersLayout.setVisibility(View.VISIBLE);
			pageHolder.stepTitleLayout.setVisibility(View.GONE);

			pageHolder.diagramImage.setVisibility(View.VISIBLE);
			pageHolder.diagramImage.setImageResource(R.drawable.teach_img1);
			pageHolder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pageHolder.stepLayout.setVisibility(View.GONE);
			pageHolder.descriptionText.setText(activity.getString(R.string.fn_msg_teach_step1_msg));

			pageHolder.closeButton.setVisibility(View.VISIBLE);
			pageHolder.nextButton.setText(activity.getString(R.string.fn_msg_teach_btn_next));

		} else if (position == 1) {

			pageHolder.bannersLayout.setVisibility(View.GONE);
			pageHolder.stepTitleLayout.setVisibility(View.VISIBLE);
			pageHolder.numberImage.setImageResource(R.drawable.teach_num1);
			pageHolder.titleText.setText(activity.getString(R.string.fn_msg_teach_step2));

			pageHolder.diagramImage.setVisibility(View.VISIBLE);
			pageHolder.diagramImage.setImageResource(R.drawable.teach_img2);
			// With wifiStepFirst the whole second diagram is fitted inside its box instead of
			// being cropped.
			if (AppConfig.wifiStepFirst)
				pageHolder.diagramImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			else
				pageHolder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pageHolder.stepLayout.setVisibility(View.GONE);
			pageHolder.descriptionText.setText(activity.getString(R.string.fn_msg_teach_step2_msg));

			pageHolder.closeButton.setVisibility(View.VISIBLE);
			pageHolder.nextButton.setText(activity.getString(R.string.fn_msg_teach_btn_next));

		} else if (position == 2) {
			pageHolder.bannersLayout.setVisibility(View.GONE);
			pageHolder.stepTitleLayout.setVisibility(View.VISIBLE);
			pageHolder.numberImage.setImageResource(R.drawable.teach_num2);

			pageHolder.closeButton.setVisibility(View.VISIBLE);
			pageHolder.nextButton.setText(activity.getString(R.string.fn_msg_teach_btn_next));
			pageHolder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// With wifiStepFirst the step-4 text and its connecting-step list move forward to this
			// page and the diagram is hidden; page 3 then shows step 3.
			if (AppConfig.wifiStepFirst) {
				pageHolder.titleText.setText(activity.getString(R.string.fn_msg_teach_step4));
				pageHolder.descriptionText.setText(activity.getString(R.string.fn_msg_teach_step4_msg));

				pageHolder.diagramImage.setVisibility(View.GONE);
				pageHolder.stepLayout.setVisibility(View.VISIBLE);
			} else {
				pageHolder.titleText.setText(activity.getString(R.string.fn_msg_teach_step3));
				pageHolder.descriptionText.setText(activity.getString(R.string.fn_msg_teach_step3_msg));

				pageHolder.diagramImage.setVisibility(View.VISIBLE);
				pageHolder.diagramImage.setImageResource(R.drawable.teach_img3);
				pageHolder.stepLayout.setVisibility(View.GONE);
			}

		} else if (position == 3) {

			pageHolder.bannersLayout.setVisibility(View.GONE);
			pageHolder.stepTitleLayout.setVisibility(View.VISIBLE);
			pageHolder.numberImage.setImageResource(R.drawable.teach_num3);

			pageHolder.closeButton.setVisibility(View.VISIBLE);
			pageHolder.nextButton.setText(activity.getString(R.string.fn_msg_teach_btn_next));

			// Mirror of page 2: with wifiStepFirst the step-3 text and third diagram land here,
			// otherwise the step-4 list does.
			if (AppConfig.wifiStepFirst) {
				pageHolder.titleText.setText(activity.getString(R.string.fn_msg_teach_step3));
				pageHolder.descriptionText.setText(activity.getString(R.string.fn_msg_teach_step3_msg));

				pageHolder.diagramImage.setVisibility(View.VISIBLE);
				pageHolder.diagramImage.setImageResource(R.drawable.teach_img3);
				pageHolder.diagramImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				pageHolder.stepLayout.setVisibility(View.GONE);
			} else {
				pageHolder.titleText.setText(activity.getString(R.string.fn_msg_teach_step4));
				pageHolder.descriptionText.setText(activity.getString(R.string.fn_msg_teach_step4_msg));

				pageHolder.diagramImage.setVisibility(View.GONE);
				pageHolder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				pageHolder.stepLayout.setVisibility(View.VISIBLE);
			}

		} else if (position == 4) {

			pageHolder.bannersLayout.setVisibility(View.GONE);
			pageHolder.stepTitleLayout.setVisibility(View.VISIBLE);
			pageHolder.numberImage.setImageResource(R.drawable.teach_num4);
			pageHolder.titleText.setText(activity.getString(R.string.fn_msg_teach_step5));

			pageHolder.diagramImage.setVisibility(View.VISIBLE);
			pageHolder.diagramImage.setImageResource(R.drawable.teach_img4);
			pageHolder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pageHolder.stepLayout.setVisibility(View.GONE);
			pageHolder.descriptionText.setText(activity.getString(R.string.fn_msg_teach_step5_msg));

			// The last page hides close and relabels next, whose handler sends the user to
			// LiveFragment at this index.
			pageHolder.closeButton.setVisibility(View.GONE);
			pageHolder.nextButton.setText(activity.getString(R.string.fn_msg_teach_btn_start));
		}

		// The same listener goes on every page and tells the views apart by resource id.
		pageHolder.cameraLayout.setOnClickListener(clickListener);
		pageHolder.closeButton.setOnClickListener(clickListener);
		pageHolder.nextButton.setOnClickListener(clickListener);

		container.addView(converter);
		return converter;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Identity works because instantiateItem returns the page view itself as the key.
		return arg0 == arg1;
	}

	/**
	 * Field initialisers run before the constructor body, so this listener exists before any page
	 * is built.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.ll_connecting_camera) {
				// Opens the system Wi-Fi settings screen.
				activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			} else if (id == R.id.iv_close) {
				// Close and the last-page next both set this flag before showing LiveFragment.
				LiveFragment.needsReconnect = true;
				LiveFragment.showFragment(true);
			} else if (id == R.id.tv_next) {
				if(pager != null) {
					if (pager.getCurrentItem() == 4) {
						LiveFragment.needsReconnect = true;
						LiveFragment.showFragment(true);
					} else {
						// Any earlier page moves one step forward.
						pager.setCurrentItem(pager.getCurrentItem() + 1);
					}
				}
			}
		}
	};

}
