/*
 * Builds a vertical form for a live broadcast's settings in code, one row per add method, in the
 * order those methods are called. Each add method creates its views, keeps them in fields and
 * appends them to this layout; the matching has method reports whether the row exists, and every
 * getter and setter checks it first, so a form without a row returns null or false and ignores
 * setters for it. Taps on the privacy, category and resolution values, switch changes and the
 * create and delete buttons go to a single Listener along with this view. The privacy, category
 * and resolution values come only from their setters.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.media.TouchTracker;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.widget.FNSwitch;

public class StreamSettingsView extends LinearLayout {

    /**
     * Ids are drawn once when the class loads, so every instance uses the same six ids for its
     * clickable views.
     */
    private static final int privacyId = TouchTracker.generateId();
    private static final int categoryId = TouchTracker.generateId();
    private static final int resolutionId = TouchTracker.generateId();
    private static final int degreesSwitchId = TouchTracker.generateId();
    private static final int createButtonId = TouchTracker.generateId();
    private static final int deleteButtonId = TouchTracker.generateId();

    /**
     * One listener at a time; each callback checks it for null, so events raised before it is set
     * are dropped.
     */
    private Listener listener;

    private Context context;
    private LiveStream2.Platform streamType;
    private ImageView logoView;

    private LinearLayout titleRow;
    private EditText titleInput;
    private TextView titleLabel;

    private LinearLayout descriptionRow;
    private EditText descriptionInput;
    private TextView descriptionLabel;

    private LinearLayout privacyRow;
    private TextView privacyLabel;
    private TextView privacyValue;

    private LinearLayout categoryRow;
    private TextView categoryLabel;
    private TextView categoryValue;

    private LinearLayout resolutionRow;
    private TextView resolutionValue;
    private TextView resolutionLabel;

    private LinearLayout degreesRow;
    private FNSwitch degreesSwitch;
    private TextView degreesLabel;

    private Button createButton;
    private TextView deleteButton;

    /**
     * Only the container is set up here; no row exists until the caller's add methods run.
     */
    public StreamSettingsView(Context context, LiveStream2.Platform type) {
        super(context);
        this.context = context;
        this.streamType = type;
        init();
    }

    private void init() {
        // Fills the parent and centers children horizontally, which is what centers the
        // fixed-width create button.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Fixed 300 px height with the width following the image; a platform other than YouTube or
     * Facebook still adds the view, with no image set.
     */
    public void addLogo() {
        logoView = new ImageView(context);
        logoView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 300));
        if (streamType == LiveStream2.Platform.YOUTUBE_LIVE) {
            logoView.setImageResource(R.drawable.live_stream_youtube_logo);
        } else if (streamType == LiveStream2.Platform.FACEBOOK_LIVE) {
            logoView.setImageResource(R.drawable.live_stream_facebook_logo);
        }
        addView(logoView);
    }

    /**
     * isLast chooses the keyboard action: DONE for the last text field, NEXT to move focus to the
     * following one. Each add method is meant to run once; a second call appends another row and
     * the fields then refer only to the newest.
     */
    public void addTitleRow(boolean isLast) {
        titleRow = new LinearLayout(context);
        titleRow.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleRow.setPadding(30, 30, 30, 30);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        // Every row uses the same border drawable, so stacked rows read as one framed list.
        titleRow.setBackground(context.getResources().getDrawable(R.drawable.live_stream_border));

        titleLabel = new TextView(context);
        // Label and input both ask for MATCH_PARENT, so LinearLayout splits the negative leftover
        // by weight: with 1000 px of content width the leftover is -1000, the label gets
        // 1000-700=300 and the input 1000-300=700.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        labelParams.weight = 0.7f;
        titleLabel.setLayoutParams(labelParams);
        titleLabel.setText(context.getString(R.string.fn_live_stream_create_setting_title));
        titleLabel.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_text));
        titleRow.addView(titleLabel);

        titleInput = new EditText(context);
        LinearLayout.LayoutParams inputParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        inputParms.weight = 0.3f;
        titleInput.setLayoutParams(inputParms);
        titleInput.setHint(context.getString(R.string.fn_live_stream_create_setting_title_hint));
        titleInput.setHintTextColor(context.getResources().getColor(R.color.live_stream_create_setting_hint));
        // Dropping the EditText background removes its underline, leaving the row border as the
        // only frame.
        titleInput.setBackground(null);
        // Single-line keeps Enter from inserting a newline, so the keyboard shows the chosen IME
        // action instead.
        titleInput.setSingleLine(true);
        titleInput.setImeOptions(isLast ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        titleRow.addView(titleInput);

        addView(titleRow);
    }

    public void addDescriptionRow(boolean isLast) {
        descriptionRow = new LinearLayout(context);
        descriptionRow.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        descriptionRow.setPadding(30, 30, 30, 30);
        // Vertical, unlike the title row: the label sits above a full-width input.
        descriptionRow.setOrientation(LinearLayout.VERTICAL);
        descriptionRow.setBackground(context.getResources().getDrawable(R.drawable.live_stream_border));

        descriptionLabel = new TextView(context);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        // Gap between the label and the input below it.
        labelParams.bottomMargin = 20;
        descriptionLabel.setLayoutParams(labelParams);
        descriptionLabel.setText(context.getString(R.string.fn_live_stream_create_setting_description));
        descriptionLabel.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_text));
        descriptionRow.addView(descriptionLabel);

        descriptionInput = new EditText(context);
        LinearLayout.LayoutParams inputParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        descriptionInput.setLayoutParams(inputParms);
        descriptionInput.setHint(context.getString(R.string.fn_live_stream_create_setting_description_hint));
        descriptionInput.setHintTextColor(context.getResources().getColor(R.color.live_stream_create_setting_hint));
        descriptionInput.setBackground(null);
        descriptionInput.setSingleLine(true);
        descriptionInput.setImeOptions(isLast ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        descriptionRow.addView(descriptionInput);

        addView(descriptionRow);
    }

    /**
     * True only after addTitleRow has run; getTitle and setTitle use it to skip a form without
     * this row.
     */
    public boolean hasTitle() {
        return titleRow != null && titleLabel != null && titleInput != null;
    }

    public boolean hasDescription() {
        return descriptionRow != null && descriptionLabel != null && descriptionInput != null;
    }

    public void addPrivacyRow() {
        privacyRow = new LinearLayout(context);
        privacyRow.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        privacyRow.setPadding(30, 30, 30, 30);
        privacyRow.setOrientation(LinearLayout.HORIZONTAL);
        privacyRow.setBackground(context.getResources().getDrawable(R.drawable.live_stream_border));

        privacyLabel = new TextView(context);
        // Both children wrap their content and share the leftover width equally; e.g. with 1000
        // px, a 200 px label and a 100 px value, each gets 350 more, ending at 550 and 450 px.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        labelParams.weight = 0.5f;
        privacyLabel.setLayoutParams(labelParams);
        privacyLabel.setText(context.getString(R.string.fn_live_stream_create_setting_privacy));
        privacyLabel.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_text));
        privacyRow.addView(privacyLabel);

        // Empty until setPrivacy is called; getPrivacy returns whatever this shows.
        privacyValue = new TextView(context);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        valueParams.weight = 0.5f;
        privacyValue.setLayoutParams(valueParams);
        privacyValue.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_text));
        privacyValue.setId(privacyId);
        // Only the value view is clickable; the label has no listener.
        privacyValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPrivacyClick(StreamSettingsView.this);
            }
        });
        privacyRow.addView(privacyValue);

        addView(privacyRow);
    }

    public boolean hasPrivacy() {
        return privacyRow != null && privacyLabel != null && privacyValue != null;
    }

    public void addCategoryRow() {
        categoryRow = new LinearLayout(context);
        categoryRow.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        categoryRow.setPadding(30, 30, 30, 30);
        categoryRow.setOrientation(LinearLayout.HORIZONTAL);
        categoryRow.setBackground(context.getResources().getDrawable(R.drawable.live_stream_border));

        categoryLabel = new TextView(context);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        labelParams.weight = 0.5f;
        categoryLabel.setLayoutParams(labelParams);
        categoryLabel.setText(context.getString(R.string.fn_live_stream_create_setting_category));
        categoryLabel.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_text));
        categoryRow.addView(categoryLabel);

        categoryValue = new TextView(context);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        valueParams.weight = 0.5f;
        categoryValue.setLayoutParams(valueParams);
        categoryValue.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_text));
        categoryValue.setId(categoryId);
        // Same pattern as the privacy row: only the value view reports taps, and its text comes
        // only from setCategory.
        categoryValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCategoryClick(StreamSettingsView.this);
            }
        });
        categoryRow.addView(categoryValue);

        addView(categoryRow);
    }

    public boolean hasCategory() {
        return categoryRow != null && categoryLabel != null && categoryValue != null;
    }

    public String getCategory() {
        // Returns null when the row was never added, otherwise the shown text, which may be empty;
        // the other getters below follow the same rule.
        return hasCategory() ? categoryValue.getText().toString() : null;
    }

    public String getDescription() {
        return hasDescription() ? descriptionInput.getText().toString() : null;
    }

    public String getPrivacy() {
        return hasPrivacy() ? privacyValue.getText().toString() : null;
    }

    public String getResolution() {
        return hasResolution() ? resolutionValue.getText().toString() : null;
    }

    public String getTitle() {
        return hasTitle() ? titleInput.getText().toString() : null;
    }

    public void addResolutionRow() {
        resolutionRow = new LinearLayout(context);
        resolutionRow.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        resolutionRow.setPadding(30, 30, 30, 30);
        resolutionRow.setOrientation(LinearLayout.HORIZONTAL);
        resolutionRow.setBackground(context.getResources().getDrawable(R.drawable.live_stream_border));

        resolutionLabel = new TextView(context);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        labelParams.weight = 0.5f;
        resolutionLabel.setLayoutParams(labelParams);
        resolutionLabel.setText(context.getString(R.string.fn_live_stream_create_setting_resolution));
        resolutionLabel.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_text));
        resolutionRow.addView(resolutionLabel);

        resolutionValue = new TextView(context);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        valueParams.weight = 0.5f;
        resolutionValue.setLayoutParams(valueParams);
        resolutionValue.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_text));
        resolutionValue.setId(resolutionId);
        // Same pattern again; the value shows only what setResolution put there.
        resolutionValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onResolutionClick(StreamSettingsView.this);
            }
        });
        resolutionRow.addView(resolutionValue);

        addView(resolutionRow);
    }

    public boolean hasResolution() {
        return resolutionRow != null && resolutionLabel != null && resolutionValue != null;
    }

    public void addDegreesRow() {
        degreesRow = new LinearLayout(context);
        degreesRow.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // RTL on the row puts its first child, the switch, at the right edge with the label to its
        // left.
        degreesRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        degreesRow.setPadding(30, 30, 30, 30);
        degreesRow.setBackground(context.getResources().getDrawable(R.drawable.live_stream_border));

        degreesSwitch = new FNSwitch(context);
        degreesSwitch.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The switch and label are set back to the locale direction so their own content is not
        // mirrored by the row's RTL setting.
        degreesSwitch.setLayoutDirection(LAYOUT_DIRECTION_LOCALE);
        degreesSwitch.setId(degreesSwitchId);
        degreesSwitch.setOnCheckedChangeListener(new FNSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FNSwitch switchButton, boolean isChecked) {
                // Passes each checked-state change FNSwitch delivers, with the new state.
                if (listener != null) listener.onDegreesChanged(StreamSettingsView.this, isChecked);
            }
        });
        // Replaces the wrap-content params set above, so the switch is always 100 by 60 px.
        degreesSwitch.setLayoutParams(new LayoutParams(100, 60));
        degreesRow.addView(degreesSwitch);

        degreesLabel = new TextView(context);
        degreesLabel.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        degreesLabel.setLayoutDirection(LAYOUT_DIRECTION_LOCALE);
        // Aligns the label text to the reading start, away from the switch.
        degreesLabel.setGravity(Gravity.START);
        degreesLabel.setText(context.getString(R.string.fn_live_stream_create_setting_degrees));
        degreesLabel.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_text));
        degreesRow.addView(degreesLabel);

        addView(degreesRow);
    }

    public boolean isDegreesChecked() {
        // Returns false when the row is absent, the same as an unchecked switch; hasDegrees tells
        // the two apart.
        return hasDegrees() ? degreesSwitch.isChecked() : false;
    }

    public boolean hasDegrees() {
        return degreesRow != null && degreesSwitch != null && degreesLabel != null;
    }

    public void addCreateButton() {
        createButton = new Button(context);
        // 600 px wide and 100 px below the previous row; the container's gravity centers it.
        LayoutParams params = new LayoutParams(600, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 100;
        createButton.setLayoutParams(params);
        createButton.setId(createButtonId);
        createButton.setText(context.getString(R.string.fn_live_stream_create_setting_start_broadcast));
        createButton.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_create_broadcast_text));
        createButton.setBackground(context.getResources().getDrawable(R.drawable.live_stream_round_btn));
        createButton.setPadding(30, 30, 30, 30);
        createButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onCreateClick(StreamSettingsView.this);
            }
        });
        addView(createButton);
    }

    public void addDeleteButton() {
        deleteButton = new TextView(context);
        // MATCH_PARENT height lets the delete text take all remaining height below a 200 px gap,
        // with its text centered.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = 200;
        deleteButton.setLayoutParams(params);
        deleteButton.setId(deleteButtonId);
        deleteButton.setText(context.getString(R.string.fn_live_stream_create_setting_delete_broadcast));
        deleteButton.setTextColor(context.getResources().getColor(R.color.live_stream_create_setting_delete_broadcast_text));
        deleteButton.setBackground(context.getResources().getDrawable(R.drawable.live_stream_border));
        deleteButton.setPadding(30, 30, 30, 30);
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onDeleteClick(StreamSettingsView.this);
            }
        });
        addView(deleteButton);
    }

    /**
     * Each setter does nothing when its row is absent, so it can be called on any form.
     */
    public void setCategory(String category) {
        if (hasCategory()) categoryValue.setText(category);
    }

    /**
     * GONE frees the row's space; the label and value are switched too, although hiding the row
     * already hides them.
     */
    public void setCategoryVisible(boolean visible) {
        if (hasCategory()) {
            categoryRow.setVisibility(visible ? View.VISIBLE : View.GONE);
            categoryLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
            categoryValue.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The buttons are checked for null directly, since each is a single view with no has method.
     */
    public void setCreateBroadcastingEnable(boolean enable) {
        if (createButton != null) createButton.setEnabled(enable);
    }

    public void setDegrees(boolean checked) {
        if (hasDegrees()) degreesSwitch.setChecked(checked);
    }

    public void setDeleteBroadcastingEnable(boolean enable) {
        if (deleteButton != null) deleteButton.setEnabled(enable);
    }

    public void setDescription(String description) {
        if (hasDescription()) descriptionInput.setText(description);
    }

    /**
     * Replaces any earlier listener; passing null silences every callback.
     */
    public void setOnLiveStreamGroupLayoutListener(Listener listener) {
        this.listener = listener;
    }

    public void setPrivacy(String privacy) {
        if (hasPrivacy()) privacyValue.setText(privacy);
    }

    /**
     * Same GONE-based hiding as setCategoryVisible, for the privacy row.
     */
    public void setPrivacyVisible(boolean visible) {
        if (hasPrivacy()) {
            privacyRow.setVisibility(visible ? View.VISIBLE : View.GONE);
            privacyLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
            privacyValue.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setResolution(String resolution) {
        if (hasResolution()) resolutionValue.setText(resolution);
    }

    /**
     * Same GONE-based hiding, for the resolution row.
     */
    public void setResolutionVisible(boolean visible) {
        if (hasResolution()) {
            resolutionRow.setVisibility(visible ? View.VISIBLE : View.GONE);
            resolutionLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
            resolutionValue.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(String title) {
        if (hasTitle()) titleInput.setText(title);
    }

    /**
     * Receives every user action from the form; each call passes the StreamSettingsView that
     * raised it, so one listener can serve several forms.
     */
    public interface Listener {
        void onCategoryClick(StreamSettingsView layout);

        void onCreateClick(StreamSettingsView layout);

        void onDeleteClick(StreamSettingsView layout);

        void onDegreesChanged(StreamSettingsView layout, boolean checked);

        void onPrivacyClick(StreamSettingsView layout);

        void onResolutionClick(StreamSettingsView layout);
    }
}
