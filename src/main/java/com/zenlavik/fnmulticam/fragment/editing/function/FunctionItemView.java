/*
 * A centered LinearLayout that inflates an icon-and-label layout and exposes setters for the image
 * resource and text. Its own params are wrap-content with weight 1, so in a LinearLayout parent
 * that keeps them, the items split spare width equally.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;

public class FunctionItemView extends LinearLayout {
    private ImageView icon;
    private TextView label;
    private Context context;

    public FunctionItemView( Context context) {
        super(context);
        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        this.context = context;
        this.setGravity(Gravity.CENTER);
        initViews();
    }

    private void initViews() {
        // Inflated with a null parent and added as the only child; the setters use icon and label
        // directly, so this must have run first.
        final View view = LayoutInflater.from(context).inflate(R.layout.ui_editing_actionbar_image, null);
        icon = view.findViewById(R.id.image_icon);
        label = view.findViewById(R.id.txt_icon);
        addView(view);
    }

    public void setImgRes(int imgRes) {
        this.icon.setImageResource(imgRes);
    }

    public void setTxt(String txt) {
        this.label.setText(txt);
    }
}
