/*
 * Builds each tutorial page on demand by inflating one layout, scaling it to the screen, then
 * filling its image and texts and toggling controls by position. All buttons on all pages report
 * to one click listener, which moves the pager a page back or forward or opens the live view from
 * the last page. Pages are built fresh on each call and removed again in destroyItem.
 */
package com.zenlavik.fnmulticam.fragment.teach;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.widget.FNViewPager;

/**
 * Five fixed tutorial pages; pages 0 to 3 step forward and page 4 starts the live view, so
 * getCount and the position checks in instantiateItem must change together.
 */
public class TeachSlideAdapter extends PagerAdapter {

    /**
     * Used to inflate pages and to load their images.
     */
    private Activity activity;
    /**
     * The pager whose current item the listener reads and shifts; the adapter never registers
     * itself with it.
     */
    private FNViewPager pager;
    /**
     * Created once and applied to every inflated page.
     */
    private ScreenScaler scaler;
    /**
     * One listener serves every page and dispatches on the clicked view's id, so each page wires
     * its buttons to this same instance.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Compared against R ids, so each page's controls must keep these ids for their branch
            // to fire.
            int id = v.getId();
            if (id == R.id.txt_next) {
                // Paging does nothing until setPager has been called; the adapter never sets the
                // pager itself.
                if (pager != null)
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else if (id == R.id.txt_start) {
                // Only the last page shows txt_start, so this path is reached only from page 4.
                LiveFragment.showFragment(true);
            } else if (id == R.id.img_back) {
                if (pager != null)
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
            } else if (id == R.id.img_next) {
                if (pager != null)
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        }
    };

    /**
     * Groups one page's views only while instantiateItem runs; it is not attached to the view, so
     * nothing reuses it afterwards.
     */
    private class PageHolder {
        public RelativeLayout layoutPage;
        public ImageView imagePage;
        public ImageView imageTeach;
        public ImageView imageBack;
        public ImageView imageNext;
        public TextView textPage;
        public TextView textNext;
        public TextView textStart;
        public TextView textTitle;
        public TextView textMsg;
    }

    public TeachSlideAdapter(Activity activity) {
        this.activity = activity;
        // Layouts are designed for a 1080 by 1920 screen and scaled to the device from that base.
        scaler = new ScreenScaler(activity, 1080, 1920, 0);
    }

    public void setPager(FNViewPager pager) {
        this.pager = pager;
    }

    @Override
    public int getCount() {
        // Must stay in step with the branch on position in instantiateItem, which treats every
        // position from 4 up as the last page.
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page's root view itself, so the key and the view are the
        // same object.
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so a notifyDataSetChanged call rebuilds all live
        // pages.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new holder and view are made on every call; no page view is reused between positions.
        PageHolder holder = new PageHolder();

        // Inflated without a parent so that scaleView can run before container.addView attaches
        // it.
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_teachitem, null);
        scaler.scaleView(view);
        // These ids must exist in adapter_teachitem: findViewById returns null for a missing id,
        // and the setters below would then throw.
        holder.layoutPage = (RelativeLayout) view.findViewById(R.id.ll_page);
        holder.imagePage = (ImageView) view.findViewById(R.id.img_page);
        holder.imageTeach = (ImageView) view.findViewById(R.id.img_teach);
        holder.imageBack = (ImageView) view.findViewById(R.id.img_back);
        holder.imageNext = (ImageView) view.findViewById(R.id.img_next);
        holder.textPage = (TextView) view.findViewById(R.id.txt_page);
        holder.textNext = (TextView) view.findViewById(R.id.txt_next);
        holder.textStart = (TextView) view.findViewById(R.id.txt_start);
        holder.textTitle = (TextView) view.findViewById(R.id.txt_title);
        holder.textMsg = (TextView) view.findViewById(R.id.txt_msg);

        // The first four pages step forward; the last page starts the live view
        if (position < 4) {
            // Only the first page hides the back arrow, since there is no earlier page to go to.
            if(position == 0) {
                // loadResourceBitmap runs again whenever a page is rebuilt.
                holder.imageTeach.setImageBitmap(BitmapLoader.loadResourceBitmap(activity, R.drawable.teach_step1));
                holder.textTitle.setText(R.string.fn_msg_teach_step1);
                holder.textMsg.setText(R.string.fn_msg_teach_step1_msg);
                holder.imageBack.setVisibility(View.GONE);
            } else if (position == 1) {
                holder.imageTeach.setImageBitmap(BitmapLoader.loadResourceBitmap(activity, R.drawable.teach_step2));
                holder.textTitle.setText(R.string.fn_msg_teach_step2);
                holder.textMsg.setText(R.string.fn_msg_teach_step2_msg);
                holder.imageBack.setVisibility(View.VISIBLE);
            } else if (position == 2) {
                holder.imageTeach.setImageBitmap(BitmapLoader.loadResourceBitmap(activity, R.drawable.teach_step3));
                holder.textTitle.setText(R.string.fn_msg_teach_step3);
                holder.textMsg.setText(R.string.fn_msg_teach_step3_msg);
                holder.imageBack.setVisibility(View.VISIBLE);
            } else if (position == 3) {
                holder.imageTeach.setImageBitmap(BitmapLoader.loadResourceBitmap(activity, R.drawable.teach_step4));
                holder.textTitle.setText(R.string.fn_msg_teach_step4);
                holder.textMsg.setText(R.string.fn_msg_teach_step4_msg);
                holder.imageBack.setVisibility(View.VISIBLE);
            }

            // Visibility is set explicitly on both branches for the controls that differ, so a
            // page does not rely on the layout's defaults for them.
            holder.layoutPage.setVisibility(View.VISIBLE);
            // Page numbers shown to the user start at 1, so position 0 reads "1".
            holder.textPage.setText(String.valueOf(position + 1));
            // The next text gets its listener only on these pages; on the last page it is hidden
            // and unwired.
            holder.textNext.setOnClickListener(clickListener);
            holder.textNext.setVisibility(View.VISIBLE);
            holder.textStart.setVisibility(View.GONE);
            // Example: position 2 shows the step3 texts, page number 3, the back arrow, the next
            // text and the forward arrow, with the start text hidden.
            holder.imagePage.setVisibility(View.VISIBLE);
            holder.imageNext.setVisibility(View.VISIBLE);
        } else {
            holder.imageTeach.setImageBitmap(BitmapLoader.loadResourceBitmap(activity, R.drawable.teach_step5));
            holder.textTitle.setText(R.string.fn_msg_teach_step5);
            holder.textMsg.setText(R.string.fn_msg_teach_step5_msg);

            // The last page hides the page counter and forward controls and shows only the start
            // button, which leads out of the tutorial.
            holder.layoutPage.setVisibility(View.GONE);
            holder.textPage.setVisibility(View.GONE);
            holder.textNext.setVisibility(View.GONE);
            holder.textStart.setOnClickListener(clickListener);
            holder.textStart.setVisibility(View.VISIBLE);
            holder.imagePage.setVisibility(View.GONE);
            // With both forward controls gone, this adapter's own buttons never move the pager
            // past the last page.
            holder.imageNext.setVisibility(View.GONE);
        }

        // The back arrow is wired on every page, including the first where it is hidden.
        holder.imageBack.setOnClickListener(clickListener);
        // Wired on every page; on the last page it is GONE and so receives no clicks.
        holder.imageNext.setOnClickListener(clickListener);
        // PagerAdapter requires instantiateItem to attach the page to the container it is given;
        // destroyItem undoes this.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added, using the same object it returned.
        container.removeView((View)object);
    }
}
