/*
 * Adds nothing to GridView; with only the two-argument constructor, it can be created only with an
 * AttributeSet, as layout inflation supplies.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of clips, tracks and stickers under the editing timeline and in the sticker picker.
 */
public class FNHeaderGridView extends GridView {

    public FNHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
