/*
 * A compound view that inflates the editing toolbar layout into itself, looks up its child panels
 * and controls, and fills five strips with FunctionItemView buttons built from parallel id, image
 * and title arrays. Other code reaches it through getInstance, which caches the first FNFunction
 * found under a root until the view detaches, and then drives the player, range, thickness, color
 * and typeface controls through the getters. setOnClickListener is overridden to give one listener
 * to every generated button instead of to the container.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.editing.view.ColorBarPreview;
import com.zenlavik.fnmulticam.fragment.editing.view.FNThicknessPreView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNTypefacePicker;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;

public class FNFunction extends RelativeLayout {
    /**
     * Static cache shared by all FNFunction objects: getInstance sets it and onDetachedFromWindow
     * clears it.
     */
    private static FNFunction instance;

    private RelativeLayout       functionLl;
    private LinearLayout         playerControlLl;
    private RelativeLayout       informationControlLl;
    private ImageView            imgPlayPause;
    private FNRangeSeekBar       playBar;
    private HorizontalRangeSeekBar rangeSeekBar;
    private FNHeaderGridView gridview;
    private FNThicknessPreView   thicknessPreview;
    private SeekBar              thickness;
    private LinearLayout colorBarBorderLl;
    private ColorBarPreview      colorBarPreview;
    private ColorBar             colorBar;
    private FNTypefacePicker typefacePicker;
    private ImageView            mask;
    private RelativeLayout controlLl;
    private LinearLayout controlHsPreviewLl;
    private LinearLayout controlHsVideoEditingLl;
    private LinearLayout controlHsPhotoEditingLl;
    private LinearLayout controlHsTextLl;
    private LinearLayout controlHsDrawLineLl;

    private View.OnClickListener clickListener;

    /**
     * Parallel arrays: index i of functionIds, functionImages and functionTitles together describe
     * one preview-strip button. The loops run to the length of the ids array and index the other
     * two with the same counter, so all three must stay the same length and order.
     */
    private int[] functionIds = new int[] {R.id.function_editing,
                                           R.id.function_text,
                                           R.id.function_image,
                                           R.id.function_draw_line,
                                           R.id.function_music};
    private int[] functionImages = new int[] {R.drawable.editing_btn_function_editing,
                                              R.drawable.editing_btn_function_text,
                                              R.drawable.editing_btn_function_image,
                                              R.drawable.editing_btn_function_draw_line,
                                              R.drawable.editing_btn_function_music};
    private int[] functionTitles = new int[] {R.string.fn_function_bar_editing_title,
                                              R.string.fn_function_bar_text_title,
                                              R.string.fn_function_bar_image_title,
                                              R.string.fn_function_bar_draw_line_title,
                                              R.string.fn_function_bar_music_title};

    /**
     * Single-entry arrays for the video-editing strip, which holds only the mute button.
     */
    private int[] muteIds = new int[] {R.id.function_mute};
    private int[] muteImages = new int[] {R.drawable.editing_mute};
    private int[] muteTitles = new int[] {R.string.fn_function_bar_editing_mute_title};

    /**
     * The photo strip reuses the text, image and draw-line drawables and titles but has its own
     * ids, so a click handler can tell a photo action from the matching video action by id.
     */
    private int[] photoIds = new int[] {R.id.function_photo_text,
                                        R.id.function_photo_image,
                                        R.id.function_photo_draw_line};
    private int[] photoImages = new int[] {R.drawable.editing_btn_function_text,
                                           R.drawable.editing_btn_function_image,
                                           R.drawable.editing_btn_function_draw_line};
    private int[] photoTitles = new int[] {R.string.fn_function_bar_text_title,
                                           R.string.fn_function_bar_image_title,
                                           R.string.fn_function_bar_draw_line_title};

    /**
     * Text strip buttons, color and typeface, in the same parallel-array form.
     */
    private int[] textIds = new int[] {R.id.function_text_color,
                                       R.id.function_text_typeface};
    private int[] textImages = new int[] {R.drawable.editing_btn_function_text_color,
                                          R.drawable.editing_btn_function_text_typeface};
    private int[] textTitles = new int[] {R.string.fn_function_bar_text_color_title,
                                          R.string.fn_function_bar_text_typeface_title};

    /**
     * Draw-line strip buttons: paint, eraser and clear.
     */
    private int[] drawIds = new int[] {R.id.function_draw_line_paint,
                                       R.id.function_draw_line_eraser,
                                       R.id.function_draw_line_clear};
    private int[] drawImages = new int[] {R.drawable.editing_btn_function_draw_line_paint,
                                          R.drawable.editing_btn_function_draw_line_eraser,
                                          R.drawable.editing_btn_function_draw_line_clear};
    private int[] drawTitles = new int[] {R.string.fn_function_bar_draw_line_pen_title,
                                          R.string.fn_function_bar_draw_line_eraser_title,
                                          R.string.fn_function_bar_draw_line_clear_title};

    private View rootView;
    /**
     * Loop counter kept as a field and shared by bindViews and setOnClickListener. Each loop
     * resets it to 0 before use.
     */
    private int loopIndex;

    public FNFunction(Context context) {
        super(context);
        // With attachToRoot true, the layout's views become children of this view, and inflate
        // returns this view itself, so rootView is this FNFunction.
        rootView = LayoutInflater.from(context).inflate(R.layout.ui_editing_function, this,true);
        bindViews(rootView);
    }

    public FNFunction(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = LayoutInflater.from(context).inflate(R.layout.ui_editing_function, this,true);
        bindViews(rootView);
    }

    public FNFunction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rootView = LayoutInflater.from(context).inflate(R.layout.ui_editing_function, this,true);
        bindViews(rootView);
    }

    /**
     * The first call that finds R.id.edit_function under root caches it. Later calls ignore their
     * root and return the cached view until onDetachedFromWindow clears it. If the lookup finds
     * nothing, the cache stays null and the next call looks again.
     */
    public static FNFunction getInstance(View root) {
        // The class lock covers the check-and-set, so concurrent first calls perform at most one
        // assignment.
        synchronized(FNFunction. class) {
            if(instance == null) {
                instance = (FNFunction) root.findViewById(R.id.edit_function);
            }
        }
        return instance;
    }

    /**
     * For an id from the arrays this returns the generated button. An id not found gives null, and
     * a view of another type throws ClassCastException.
     */
    public FunctionItemView findFunctionItem(int Id)
    {
        return (FunctionItemView) rootView.findViewById(Id);
    }

    public void bindViews(View rootView) {
        // In a layout-editor preview the lookups and button creation are skipped, so every field
        // stays null and no strip gets buttons.
        if (!isInEditMode()) {
            functionLl = (RelativeLayout)rootView.findViewById(R.id.function_ll);
            playerControlLl = (LinearLayout)rootView.findViewById(R.id.function_information_player_control_ll);
            informationControlLl = (RelativeLayout) rootView.findViewById(R.id.function_information_control_ll);
            imgPlayPause = (ImageView) rootView.findViewById(R.id.function_information_img_play_pause);
            playBar = (FNRangeSeekBar)rootView.findViewById(R.id.function_information_play_bar);
            rangeSeekBar = (HorizontalRangeSeekBar)rootView.findViewById(R.id.function_information_range_seek_bar);
            gridview = (FNHeaderGridView)rootView.findViewById(R.id.function_information_gridview);
            thicknessPreview = (FNThicknessPreView)rootView.findViewById(R.id.function_information_thickness_preview);
            thickness = (SeekBar)rootView.findViewById(R.id.function_information_thickness);
            colorBarBorderLl = (LinearLayout) rootView.findViewById(R.id.function_information_color_bar_border_ll);
            colorBarPreview = (ColorBarPreview)rootView.findViewById(R.id.function_information_color_bar_preview);
            colorBar = (ColorBar)rootView.findViewById(R.id.function_information_color_bar);
            typefacePicker = (FNTypefacePicker) rootView.findViewById(R.id.function_information_typeface_picker);
            mask = (ImageView) rootView.findViewById(R.id.function_information_mask);

            controlLl = (RelativeLayout) rootView.findViewById(R.id.function_control_ll);
            controlHsPreviewLl = (LinearLayout) rootView.findViewById(R.id.function_control_hs_preview_ll);
            controlHsVideoEditingLl = (LinearLayout) rootView.findViewById(R.id.function_control_hs_video_editing_ll);
            controlHsPhotoEditingLl = (LinearLayout) rootView.findViewById(R.id.function_control_hs_photo_editing_ll);
            controlHsTextLl = (LinearLayout) rootView.findViewById(R.id.function_control_hs_text_ll);
            controlHsDrawLineLl = (LinearLayout) rootView.findViewById(R.id.function_control_hs_draw_line_ll);

            // Each loop creates one button per array entry and adds them in array order. For
            // example, the preview strip gets five buttons, starting with editing and ending with
            // music.
            for(loopIndex = 0; loopIndex < functionIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(functionIds[loopIndex]);
                item.setImgRes(functionImages[loopIndex]);
                item.setTxt(getContext().getString(functionTitles[loopIndex]));
                controlHsPreviewLl.addView(item);
            }

            // The video-editing strip gets a single button built from the mute arrays.
            for(loopIndex = 0; loopIndex < muteIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(muteIds[loopIndex]);
                item.setImgRes(muteImages[loopIndex]);
                item.setTxt(getContext().getString(muteTitles[loopIndex]));
                controlHsVideoEditingLl.addView(item);
            }

            // The photo strip gets three buttons: text, image and draw line.
            for(loopIndex = 0; loopIndex < photoIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(photoIds[loopIndex]);
                item.setImgRes(photoImages[loopIndex]);
                item.setTxt(getContext().getString(photoTitles[loopIndex]));
                controlHsPhotoEditingLl.addView(item);
            }

            // The text strip gets two buttons: color and typeface.
            for(loopIndex = 0; loopIndex < textIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(textIds[loopIndex]);
                item.setImgRes(textImages[loopIndex]);
                item.setTxt(getContext().getString(textTitles[loopIndex]));
                controlHsTextLl.addView(item);
            }

            // The draw-line strip gets three buttons, with clear last.
            for(loopIndex = 0; loopIndex < drawIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(drawIds[loopIndex]);
                item.setImgRes(drawImages[loopIndex]);
                item.setTxt(getContext().getString(drawTitles[loopIndex]));
                controlHsDrawLineLl.addView(item);
            }
        }
    }

    /**
     * These getters return the views bound in bindViews and hand out the same objects, so callers
     * share their state. In edit mode they return null.
     */
    public LinearLayout getFunctionControlHsDrawLineLl() {
        return controlHsDrawLineLl;
    }

    public LinearLayout getFunctionControlHsPhotoEditingLl() {
        return controlHsPhotoEditingLl;
    }

    public LinearLayout getFunctionControlHsPreviewLl() {
        return controlHsPreviewLl;
    }

    public LinearLayout getFunctionControlHsTextLl() {
        return controlHsTextLl;
    }

    public LinearLayout getFunctionControlHsVideoEditingLl() {
        return controlHsVideoEditingLl;
    }

    public RelativeLayout getFunctionControlLl() {
        return controlLl;
    }

    /**
     * The color bar, its border and its preview are returned separately, so callers can show, hide
     * or update each one on its own.
     */
    public ColorBar getFunctionInformationColorBar() {
        return colorBar;
    }

    public LinearLayout getFunctionInformationColorBarBorderLl() {
        return colorBarBorderLl;
    }

    public ColorBarPreview getFunctionInformationColorBarPreview() {
        return colorBarPreview;
    }

    public RelativeLayout getFunctionInformationControlLl() {
        return informationControlLl;
    }

    public FNHeaderGridView getFunctionInformationGridview() {
        return gridview;
    }

    public ImageView getFunctionInformationImgPlayPause() {
        return imgPlayPause;
    }

    public ImageView getFunctionInformationMask() {
        return mask;
    }

    public FNRangeSeekBar getFunctionInformationPlayBar() {
        return playBar;
    }

    public LinearLayout getFunctionInformationPlayerControlLl() {
        return playerControlLl;
    }

    /**
     * The range seek bar and the play bar are separate controls, bound from different ids in
     * bindViews.
     */
    public HorizontalRangeSeekBar getFunctionInformationRangeSeekBar() {
        return rangeSeekBar;
    }

    public SeekBar getFunctionInformationThickness() {
        return thickness;
    }

    public FNThicknessPreView getFunctionInformationThicknessPreview() {
        return thicknessPreview;
    }

    public FNTypefacePicker getFunctionInformationTypefacePicker() {
        return typefacePicker;
    }

    public RelativeLayout getFunctionLl() {
        return functionLl;
    }

    /**
     * Clearing the static cache lets the next getInstance look the view up again and stops it from
     * returning a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        instance = null;
    }

    /**
     * super is not called, so the FNFunction container itself gets no click handler. The listener
     * is set on each of the fourteen generated buttons (5 + 1 + 3 + 2 + 3), and it receives the
     * clicked button, which callers identify by getId. Passing null removes the handlers from all
     * of them.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
        // Each loop looks up its buttons by the same ids bindViews gave them, so the array order
        // here matches the order in which the buttons were created.
        for(loopIndex = 0; loopIndex < functionIds.length; loopIndex++){
            rootView.findViewById(functionIds[loopIndex]).setOnClickListener(clickListener);
        }

        for(loopIndex = 0; loopIndex < muteIds.length; loopIndex++){
            rootView.findViewById(muteIds[loopIndex]).setOnClickListener(clickListener);
        }

        for(loopIndex = 0; loopIndex < photoIds.length; loopIndex++){
            rootView.findViewById(photoIds[loopIndex]).setOnClickListener(clickListener);
        }

        for(loopIndex = 0; loopIndex < textIds.length; loopIndex++){
            rootView.findViewById(textIds[loopIndex]).setOnClickListener(clickListener);
        }

        for(loopIndex = 0; loopIndex < drawIds.length; loopIndex++){
            rootView.findViewById(drawIds[loopIndex]).setOnClickListener(clickListener);
        }
    }
}
