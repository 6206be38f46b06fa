package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenlavik.fnmulticam.AppResources.Drawables;
import com.zenlavik.fnmulticam.AppResources.Id;
import com.zenlavik.fnmulticam.AppResources.Layout;
import com.zenlavik.fnmulticam.AppResources.StringIds;
import com.zenlavik.fnmulticam.fragment.editing.view.ColorBarPreview;
import com.zenlavik.fnmulticam.fragment.editing.view.FNThicknessPreView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNTypefacePicker;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;

/**
 * Editing function bar. It inflates ui_editing_function into itself and builds one
 * FunctionItemView per entry of each id/image/title array group inside the matching horizontal
 * container.
 */
public class FNFunction extends RelativeLayout {
    /**
     * A cached reference to the view found by getInstance. It is cleared in onDetachedFromWindow
     * so a detached bar is not handed out again.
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
     * Parallel arrays: index i of functionIds, functionImages and functionTitles describe one
     * button. All three must keep the same length and order, because the loops index them together
     * by the ids array's length. The same rule holds for each group below.
     */
    private int[] functionIds = new int[] {Id.function_editing,
                                           Id.function_text,
                                           Id.function_image,
                                           Id.function_draw_line,
                                           Id.function_music};
    private int[] functionImages = new int[] {Drawables.editing_btn_function_editing,
                                              Drawables.editing_btn_function_text,
                                              Drawables.editing_btn_function_image,
                                              Drawables.editing_btn_function_draw_line,
                                              Drawables.editing_btn_function_music};
    private int[] functionTitles = new int[] {StringIds.fn_function_bar_editing_title,
                                              StringIds.fn_function_bar_text_title,
                                              StringIds.fn_function_bar_image_title,
                                              StringIds.fn_function_bar_draw_line_title,
                                              StringIds.fn_function_bar_music_title};

    /**
     * A video-editing bar with one mute button.
     */
    private int[] muteIds = new int[] {Id.function_mute};
    private int[] muteImages = new int[] {Drawables.editing_mute};
    private int[] muteTitles = new int[] {StringIds.fn_function_bar_editing_mute_title};

    /**
     * The photo bar reuses the text, image and draw-line icons and titles, but has its own ids so
     * clicks can be told apart from the preview bar's.
     */
    private int[] photoIds = new int[] {Id.function_photo_text,
                                        Id.function_photo_image,
                                        Id.function_photo_draw_line};
    private int[] photoImages = new int[] {Drawables.editing_btn_function_text,
                                           Drawables.editing_btn_function_image,
                                           Drawables.editing_btn_function_draw_line};
    private int[] photoTitles = new int[] {StringIds.fn_function_bar_text_title,
                                           StringIds.fn_function_bar_image_title,
                                           StringIds.fn_function_bar_draw_line_title};

    private int[] textIds = new int[] {Id.function_text_color,
                                       Id.function_text_typeface};
    private int[] textImages = new int[] {Drawables.editing_btn_function_text_color,
                                          Drawables.editing_btn_function_text_typeface};
    private int[] textTitles = new int[] {StringIds.fn_function_bar_text_color_title,
                                          StringIds.fn_function_bar_text_typeface_title};

    private int[] drawIds = new int[] {Id.function_draw_line_paint,
                                       Id.function_draw_line_eraser,
                                       Id.function_draw_line_clear};
    private int[] drawImages = new int[] {Drawables.editing_btn_function_draw_line_paint,
                                          Drawables.editing_btn_function_draw_line_eraser,
                                          Drawables.editing_btn_function_draw_line_clear};
    private int[] drawTitles = new int[] {StringIds.fn_function_bar_draw_line_pen_title,
                                          StringIds.fn_function_bar_draw_line_eraser_title,
                                          StringIds.fn_function_bar_draw_line_clear_title};

    private View rootView;
    /**
     * A shared loop counter field, reused by bindViews and setOnClickListener. This works only
     * because both run on the UI thread and neither runs inside the other.
     */
    private int loopIndex;

    public FNFunction(Context context) {
        super(context);
        // With attachToRoot set to true, the inflate call returns this view itself, so rootView
        // and this refer to the same view. The same holds in the other constructors.
        rootView = LayoutInflater.from(context).inflate(Layout.ui_editing_function, this,true);
        bindViews(rootView);
    }

    public FNFunction(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = LayoutInflater.from(context).inflate(Layout.ui_editing_function, this,true);
        bindViews(rootView);
    }

    public FNFunction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rootView = LayoutInflater.from(context).inflate(Layout.ui_editing_function, this,true);
        bindViews(rootView);
    }

    /**
     * Only the first call searches root for edit_function. Later calls return the cached view
     * whatever root they pass, until it is detached. If the first lookup finds nothing, the result
     * stays null and the next call searches again.
     */
    public static FNFunction getInstance(View root) {
        synchronized(FNFunction. class) {
            if(instance == null) {
                instance = (FNFunction) root.findViewById(Id.edit_function);
            }
        }
        return instance;
    }

    /**
     * The cast assumes the id belongs to one of the FunctionItemViews built in bindViews. Any
     * other view type makes it throw ClassCastException.
     */
    public FunctionItemView findFunctionItem(int Id)
    {
        return (FunctionItemView) rootView.findViewById(Id);
    }

    public void bindViews(View rootView) {
        // Skipped in the layout editor, so every field stays null and no buttons are built there.
        if (!isInEditMode()) {
            functionLl = (RelativeLayout)rootView.findViewById(Id.function_ll);
            playerControlLl = (LinearLayout)rootView.findViewById(Id.function_information_player_control_ll);
            informationControlLl = (RelativeLayout) rootView.findViewById(Id.function_information_control_ll);
            imgPlayPause = (ImageView) rootView.findViewById(Id.function_information_img_play_pause);
            playBar = (FNRangeSeekBar)rootView.findViewById(Id.function_information_play_bar);
            rangeSeekBar = (HorizontalRangeSeekBar)rootView.findViewById(Id.function_information_range_seek_bar);
            gridview = (FNHeaderGridView)rootView.findViewById(Id.function_information_gridview);
            thicknessPreview = (FNThicknessPreView)rootView.findViewById(Id.function_information_thickness_preview);
            thickness = (SeekBar)rootView.findViewById(Id.function_information_thickness);
            colorBarBorderLl = (LinearLayout) rootView.findViewById(Id.function_information_color_bar_border_ll);
            colorBarPreview = (ColorBarPreview)rootView.findViewById(Id.function_information_color_bar_preview);
            colorBar = (ColorBar)rootView.findViewById(Id.function_information_color_bar);
            typefacePicker = (FNTypefacePicker) rootView.findViewById(Id.function_information_typeface_picker);
            mask = (ImageView) rootView.findViewById(Id.function_information_mask);

            controlLl = (RelativeLayout) rootView.findViewById(Id.function_control_ll);
            controlHsPreviewLl = (LinearLayout) rootView.findViewById(Id.function_control_hs_preview_ll);
            controlHsVideoEditingLl = (LinearLayout) rootView.findViewById(Id.function_control_hs_video_editing_ll);
            controlHsPhotoEditingLl = (LinearLayout) rootView.findViewById(Id.function_control_hs_photo_editing_ll);
            controlHsTextLl = (LinearLayout) rootView.findViewById(Id.function_control_hs_text_ll);
            controlHsDrawLineLl = (LinearLayout) rootView.findViewById(Id.function_control_hs_draw_line_ll);

            // The buttons are created in code, not declared in XML. Their ids come from the
            // arrays, which lets findFunctionItem and setOnClickListener look them up by id.
            for(loopIndex = 0; loopIndex < functionIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(functionIds[loopIndex]);
                item.setImgRes(functionImages[loopIndex]);
                item.setTxt(getContext().getString(functionTitles[loopIndex]));
                controlHsPreviewLl.addView(item);
            }

            for(loopIndex = 0; loopIndex < muteIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(muteIds[loopIndex]);
                item.setImgRes(muteImages[loopIndex]);
                item.setTxt(getContext().getString(muteTitles[loopIndex]));
                controlHsVideoEditingLl.addView(item);
            }

            for(loopIndex = 0; loopIndex < photoIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(photoIds[loopIndex]);
                item.setImgRes(photoImages[loopIndex]);
                item.setTxt(getContext().getString(photoTitles[loopIndex]));
                controlHsPhotoEditingLl.addView(item);
            }

            for(loopIndex = 0; loopIndex < textIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(textIds[loopIndex]);
                item.setImgRes(textImages[loopIndex]);
                item.setTxt(getContext().getString(textTitles[loopIndex]));
                controlHsTextLl.addView(item);
            }

            for(loopIndex = 0; loopIndex < drawIds.length; loopIndex++){
                FunctionItemView item = new FunctionItemView(getContext());
                item.setId(drawIds[loopIndex]);
                item.setImgRes(drawImages[loopIndex]);
                item.setTxt(getContext().getString(drawTitles[loopIndex]));
                controlHsDrawLineLl.addView(item);
            }
        }
    }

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

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets the next getInstance call look up a fresh view instead of returning this detached
        // one.
        instance = null;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
        // Each lookup assumes bindViews built that button. In edit mode none exist, so
        // findViewById returns null and this call throws NullPointerException.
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
