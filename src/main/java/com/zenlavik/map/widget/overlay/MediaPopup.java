/*
 * Popup window holding photo and video buttons; its background switches between an up-arrow and a
 * down-arrow drawable.
 */
package com.zenlavik.map.widget.overlay;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenlavik.map.R;

public class MediaPopup extends PopupWindow {
    private Resources resources;
    private LinearLayout popContainer;
    private Button photoButton;
    private Button videoButton;

    public MediaPopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        bindViews(contentView);
        // setArrowDirection needs both these resources and the container found by bindViews.
        this.resources = contentView.getResources();
    }

    private void bindViews(View contentView) {
        popContainer = (LinearLayout) contentView.findViewById(R.id.pop_container);
        photoButton = (Button) contentView.findViewById(R.id.photo_button);
        videoButton = (Button) contentView.findViewById(R.id.video_button);
    }

    /**
     * The down-arrow background gets 40 pixels of top padding; the up-arrow one sets all padding
     * to zero, so switching back removes it.
     */
    public void setArrowDirection(boolean isArrowUp) {
        if(isArrowUp) {
            popContainer.setBackgroundDrawable(resources.getDrawable(R.drawable.popupwin));
            popContainer.setPadding(0,0,0,0);
        } else {
            popContainer.setBackgroundDrawable(resources.getDrawable(R.drawable.popupwin_180));
            popContainer.setPadding(0,40,0,0);
        }
    }
}
