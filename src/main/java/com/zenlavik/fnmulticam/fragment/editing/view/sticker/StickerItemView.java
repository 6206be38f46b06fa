/*
 * Stacks bitmaps in a FrameLayout: each addBitmap call wraps one bitmap in a new ImageView of the
 * given pixel size and adds it as the top child, and setVisible switches between VISIBLE and GONE.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class StickerItemView extends FrameLayout {

    public StickerItemView(Context context) {
        super(context);
    }

    public void addBitmap(Bitmap bitmap, int width, int height) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);

        addView(imageView, new FrameLayout.LayoutParams(width, height));
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
