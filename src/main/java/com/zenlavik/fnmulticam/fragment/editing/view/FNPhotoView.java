/*
 * Displays a PhotoClip's bitmap in an ImageView centred in this FrameLayout, scaled to keep the
 * photo's aspect ratio. setPhoto records the photo dimensions and adds the view. On each layout
 * pass that changes this view's bounds, fitImage sizes the image to the view and passes the new
 * size to an optional SizeListener.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenlavik.common.Logger;
import com.alrivel.fnediting.clips.PhotoClip;

public class FNPhotoView extends FrameLayout {
    public interface SizeListener{
        public void onSizeChanged(int width, int height);
    }

    private ImageView imageView;

    /**
     * Kept from the constructor so that setPhoto can create ImageViews later.
     */
    private Context context;

    private int photoWidth,photoHeight;

    private SizeListener listener;

    public FNPhotoView(Context context) {
        super(context);
        this.context = context;
    }

    public FNPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FNPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Landscape photos match the view width, portrait ones the view height, and square ones the
     * width. For example, 4000x3000 in a 1080-wide view gives a scale of 0.27 and a size of
     * 1080x810. Both the image view and the listener are null-checked, so this can run before
     * setPhoto or without a listener.
     */
    private void fitImage(){
        float scale;
        int w, h;
        if(photoWidth > photoHeight) {
            scale = (float) getWidth() / photoWidth;
            w = (int) (photoWidth * scale);
            h = (int) (photoHeight * scale);
        }else if(photoHeight > photoWidth){
            scale = (float) getHeight() / photoHeight;
            w = (int) (photoWidth * scale);
            h = (int) (photoHeight * scale);
        }else{
            scale = (float) getWidth() / photoWidth;
            w = (int) (photoWidth * scale);
            h = (int) (photoHeight * scale);
        }

        Logger.log("FNPhotoView", "fitSurface Width : " + String.valueOf(w));
        Logger.log("FNPhotoView", "fitSurface Height : " + String.valueOf(h));

        if(imageView != null)
            imageView.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        if(listener != null)
            listener.onSizeChanged(w,h);
    }

    /**
     * Each call creates and adds a new ImageView and points imageView at it, so only the latest
     * one is resized later.
     */
    public void setPhoto(PhotoClip photoClip){
        imageView = new ImageView(context);
        imageView.setImageBitmap(photoClip.getBitmap2());

        this.photoWidth = photoClip.getWidth();
        this.photoHeight = photoClip.getHeight();

        addView(imageView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Fitting runs only when this view's own frame changed, not on every layout pass.
        if(changed)
            fitImage();
    }

    public void setOnPhotoViewListener(SizeListener listener){
        this.listener = listener;
    }

}
