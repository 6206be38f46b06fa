/*
 * Builds dialogs on one inflated layout: the constructor hides every section, and chained setters
 * reveal only the title, message, list, custom view, date or time wheels and buttons they are
 * given. The inflated content sits inside a LinearLayout whose measured height is capped at 85% of
 * a screen side. The title and button setters recompute the dividers and the paddings, so the
 * content area is framed by the title bar and the button bar. create() dismisses any dialog still
 * showing from an earlier create() and keeps the new one in a static field. The dismiss helpers,
 * button clicks and list clicks all act through that shared field.
 */
package com.zenlavik.fnmulticam.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;

import java.util.Calendar;

@SuppressWarnings("unused")
public class DialogBuilder extends AlertDialog.Builder {

    /**
     * Upper bound of the year wheel and the value the year wraps to when it drops below 2017. In
     * debug builds it is the year when the class loads; otherwise it is 2100.
     */
    private static final int maxYear = AppConfig.isDebug ? Calendar.getInstance().get(Calendar.YEAR) : 2100;
    /**
     * Shared by every instance: create() sets it and dismissCurrentDialog() clears it, so it
     * refers to the most recently created dialog.
     */
    private static AlertDialog currentDialog;
    /**
     * Applied to the inflated content, to custom views and to list rows as each is added.
     */
    private ScreenScaler screenScaler;

    //contents
    private View contentView;
    private TextView titleView, messageView;
    private LinearLayout contentLayout, dateLayout, timeLayout;
    private FNNumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;
    private ListView listView;
    private FrameLayout customViewContainer;
    private EditText editText;

    //dividers
    private View dividerTop, dividerBottom, dividerButton1, dividerButton2;

    //Buttons
    private Button negativeButton, neutralButton, positiveButton;


    /**
     * Builds the whole view tree once, hides every section and installs it as the dialog view.
     * Setters called later only change visibility, text and listeners.
     */
    public DialogBuilder(final Activity activity) {
        super(activity);

        //initialize scaler
        screenScaler = new ScreenScaler(activity, 1080, 1920, 0);

        //save display metrics
        WindowManager windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Captured once here; the onMeasure override below reads these same values on every
        // measure.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        //root layout, limited to 85% of the longer (portrait) or shorter (landscape) screen side
        LinearLayout mainLayout = new LinearLayout(activity) {
            // In portrait the cap uses the longer side and in landscape the shorter one, which is
            // the screen height when the metrics match the orientation. Example: 1080x1920 in
            // portrait gives (int)(1920*0.85) = 1632 px, and 1920x1080 in landscape gives 918 px.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                final int maxHeight;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    maxHeight = (int) ((displayMetrics.heightPixels > displayMetrics.widthPixels ?
                            displayMetrics.heightPixels : displayMetrics.widthPixels) * 0.85);
                } else {
                    maxHeight = (int) ((displayMetrics.heightPixels < displayMetrics.widthPixels ?
                            displayMetrics.heightPixels : displayMetrics.widthPixels) * 0.85);
                }
                // The spec is replaced only when the offered size exceeds the cap, so a smaller
                // offer keeps its original mode. AT_MOST lets short content stay short.
                final int height = MeasureSpec.getSize(heightMeasureSpec);
                if (height > maxHeight) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        //attach views
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_default, null);
        // Scales the whole inflated tree before the child lookups below.
        screenScaler.scaleView(contentView);
        titleView = (TextView) contentView.findViewById(R.id.title);
        messageView = (TextView) contentView.findViewById(R.id.msg);
        contentLayout = (LinearLayout) contentView.findViewById(R.id.ll_view);
        dateLayout = (LinearLayout) contentView.findViewById(R.id.ll_date);
        timeLayout = (LinearLayout) contentView.findViewById(R.id.ll_time);
        yearPicker = (FNNumberPicker) contentView.findViewById(R.id.np_year);
        monthPicker = (FNNumberPicker) contentView.findViewById(R.id.np_month);
        dayPicker = (FNNumberPicker) contentView.findViewById(R.id.np_day);
        hourPicker = (FNNumberPicker) contentView.findViewById(R.id.np_hour);
        minutePicker = (FNNumberPicker) contentView.findViewById(R.id.np_minute);
        listView = (ListView) contentView.findViewById(R.id.lv);
        customViewContainer = (FrameLayout) contentView.findViewById(R.id.view);
        dividerTop = contentView.findViewById(R.id.divider_top);
        dividerBottom = contentView.findViewById(R.id.divider_bot);
        dividerButton1 = contentView.findViewById(R.id.divider_btn1);
        dividerButton2 = contentView.findViewById(R.id.divider_btn2);
        negativeButton = (Button) contentView.findViewById(R.id.btn1);
        neutralButton = (Button) contentView.findViewById(R.id.btn2);
        positiveButton = (Button) contentView.findViewById(R.id.btn3);
        editText = (EditText) contentView.findViewById(R.id.item_et);

        // From here on, each section appears only when its setter runs. The content layout and the
        // edit text are not hidden here.
        hideAllViews();
        mainLayout.addView(contentView);
        // Calls the superclass directly because setView is overridden to fill the custom view
        // container; going through the override would put mainLayout inside its own child.
        super.setView(mainLayout);
    }

    public static boolean isDialogShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    /**
     * The reference is cleared only after a dismiss. If the tracked dialog is no longer showing,
     * the reference is kept until the next create() replaces it.
     */
    public static void dismissCurrentDialog() {
        if (isDialogShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Also resets the dividers and buttons, which the setters turn back on through
     * updateDividers() and setTitleText().
     */
    private void hideAllViews() {
        //hide all contents
        titleView.setVisibility(View.GONE);
        dateLayout.setVisibility(View.GONE);
        timeLayout.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        customViewContainer.setVisibility(View.GONE);

        //hide all dividers
        dividerTop.setVisibility(View.GONE);
        dividerBottom.setVisibility(View.GONE);
        dividerButton1.setVisibility(View.GONE);
        dividerButton2.setVisibility(View.GONE);

        //hide all buttons
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
    }

    /**
     * Reads the current button visibilities, so it must run after a button's visibility is set.
     * Divider 1 separates the negative button from any later one, and divider 2 separates neutral
     * from positive. Example: negative and positive only gives divider 1 shown and divider 2
     * hidden. The bottom divider shows whenever any button is visible.
     */
    private void updateDividers() {
        if (negativeButton.getVisibility() == View.VISIBLE && (neutralButton.getVisibility() == View.VISIBLE
                || positiveButton.getVisibility() == View.VISIBLE)) dividerButton1.setVisibility(View.VISIBLE);
        else dividerButton1.setVisibility(View.GONE);
        if (neutralButton.getVisibility() == View.VISIBLE && positiveButton.getVisibility() == View.VISIBLE)
            dividerButton2.setVisibility(View.VISIBLE);
        else dividerButton2.setVisibility(View.GONE);
        if (negativeButton.getVisibility() != View.VISIBLE && neutralButton.getVisibility() != View.VISIBLE
                && positiveButton.getVisibility() != View.VISIBLE) dividerBottom.setVisibility(View.GONE);
        else dividerBottom.setVisibility(View.VISIBLE);
        updatePadding();
    }

    /**
     * The heights come from layout params, so they are the sizes set in the layout after scaling,
     * not measured sizes. Example: title 120 and divider 2 give topPadding 122. The top divider's
     * bottom margin then becomes -122 and the content layout gets 122 of top padding. The bottom
     * side works the same way, using the negative button's height for whichever button is visible.
     */
    private void updatePadding() {
        //apply padding to layout
        int topPadding = (titleView.getVisibility() == View.VISIBLE ? titleView.getLayoutParams().height : 0) +
                (dividerTop.getVisibility() == View.VISIBLE ? dividerTop.getLayoutParams().height : 0);
        int bottomPadding = (negativeButton.getVisibility() == View.VISIBLE || neutralButton.getVisibility() == View.VISIBLE
                || positiveButton.getVisibility() == View.VISIBLE ? negativeButton.getLayoutParams().height : 0) +
                (dividerBottom.getVisibility() == View.VISIBLE ? dividerBottom.getLayoutParams().height : 0);
        ((ViewGroup.MarginLayoutParams) dividerTop.getLayoutParams()).setMargins(0, 0, 0, -topPadding);
        ((ViewGroup.MarginLayoutParams) dividerBottom.getLayoutParams()).setMargins(0, -bottomPadding, 0, 0);
        contentLayout.setPadding(0, topPadding, 0, bottomPadding);
    }

    /**
     * Only one dialog from this class is kept. A dialog still showing is dismissed first, and any
     * exception from that dismiss is printed and ignored so the new dialog is still created.
     */
    @Override
    public AlertDialog create() {
        if (isDialogShowing()) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        currentDialog = super.create();
        return currentDialog;
    }

    /**
     * which is an AlertDialog button constant for the action buttons, or the tapped row index for
     * single-choice lists.
     */
    public interface ButtonListener {
        void onButtonClicked(DialogBuilder dialog, int which);
    }

    public interface MultiChoiceListener {
        void onItemChecked(DialogBuilder dialog, int which, boolean checked);
    }

    /**
     * Routed through setCancelableState(), which calls the superclass; calling super here directly
     * would skip it, and calling setCancelable would recurse.
     */
    @Override
    public AlertDialog.Builder setCancelable(boolean cancelable) {
        return setCancelableState(cancelable);
    }

    /**
     * Returns this builder's own buttons, not the AlertDialog's. Any other value yields null.
     */
    public Button getButton(int which) {
        switch (which) {
            case AlertDialog.BUTTON_NEUTRAL:
                return neutralButton;
            case AlertDialog.BUTTON_NEGATIVE:
                return negativeButton;
            case AlertDialog.BUTTON_POSITIVE:
                return positiveButton;
        }
        return null;
    }

    /**
     * month is zero-based, as in Calendar.MONTH, while the month wheel shows 1 to 12.
     */
    public interface DatePickListener {
        void onDateSelected(DialogBuilder dialog, int year, int month, int dayOfMonth);
    }

    /**
     * monthOfYear is zero-based. The calendar keeps the current time of day, and it is the single
     * source of truth: every wheel change is applied to it, and then all three wheels are reread
     * from it.
     */
    public DialogBuilder setDatePicker(int year, int monthOfYear, int dayOfMonth, final DatePickListener listener) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);

        //set up style
        int color = R.color.main_bg_level1;
        // The wheels take their text colour and size from the edit text, so they match its style.
        int textColor = editText.getCurrentTextColor();
        float textSize = editText.getTextSize();

        //set up listener
        final NumberPicker.OnValueChangeListener valueListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The maximum is read before the add, from the month currently shown. Example: on
                // Jan 31, scrolling the day wheel from 31 to 1 counts as +1 and gives Feb 1.
                // Scrolling from 1 to 31 counts as -1 and gives the previous month's last day.
                if (picker == dayPicker) {
                    final int dayToAdd;
                    final int maxField = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (oldVal == maxField && newVal == 1)
                        dayToAdd = 1;
                    else if (oldVal == 1 && newVal == maxField)
                        dayToAdd = -1;
                    else dayToAdd = newVal - oldVal;
                    calendar.add(Calendar.DAY_OF_MONTH, dayToAdd);
                    //limits
                    if (calendar.get(Calendar.YEAR) > maxYear) calendar.set(Calendar.YEAR, 2017);
                    else if (calendar.get(Calendar.YEAR) < 2017) calendar.set(Calendar.YEAR, maxYear);
                } else if (picker == monthPicker) {
                    final int monthToAdd;
                    // A 12 to 1 scroll counts as one month forward, so Dec 2020 becomes Jan 2021
                    // instead of Jan 2020. A 1 to 12 scroll counts as one month back.
                    if (oldVal == 12 && newVal == 1)
                        monthToAdd = 1;
                    else if (oldVal == 1 && newVal == 12)
                        monthToAdd = -1;
                    else monthToAdd = newVal - oldVal;
                    calendar.add(Calendar.MONTH, monthToAdd);
                    //limits
                    if (calendar.get(Calendar.YEAR) > maxYear) calendar.set(Calendar.YEAR, 2017);
                    else if (calendar.get(Calendar.YEAR) < 2017) calendar.set(Calendar.YEAR, maxYear);
                } else if (picker == yearPicker) {
                    // The year is set directly. The lenient calendar normalises invalid dates, so
                    // Feb 29 2020 changed to 2021 reads back as Mar 1 2021, and the wheels show
                    // that.
                    calendar.set(Calendar.YEAR, newVal);
                }

                // The day range is updated before the value, so a shorter month shrinks the range
                // first, e.g. to 1..28 for a non-leap February.
                dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                dayPicker.setMinValue(calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
                // Converts the zero-based calendar month to the 1..12 wheel value.
                monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
                yearPicker.setValue(calendar.get(Calendar.YEAR));

                // Reports the zero-based month, matching the setDatePicker argument.
                if (listener != null)
                    listener.onDateSelected(DialogBuilder.this, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
        };

        //init date and set up formatters
        yearPicker.setDividerDrawable(color);
        yearPicker.setWheelTextColor(textColor);
        yearPicker.setWheelTextSize(textSize);
        yearPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads to four digits.
                return String.format("%04d", value);
            }
        });
        // The year wheel spans 2017 to maxYear, the same bounds the listener wraps between.
        yearPicker.setMaxValue(maxYear);
        yearPicker.setMinValue(2017);
        yearPicker.setValue(year);
        yearPicker.setOnValueChangedListener(valueListener);
        monthPicker.setDividerDrawable(color);
        monthPicker.setWheelTextColor(textColor);
        monthPicker.setWheelTextSize(textSize);
        monthPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        // The calendar's 0..11 month range, shifted to 1..12.
        monthPicker.setMaxValue(calendar.getActualMaximum(Calendar.MONTH) + 1);
        monthPicker.setMinValue(calendar.getActualMinimum(Calendar.MONTH) + 1);
        monthPicker.setValue(monthOfYear + 1);
        monthPicker.setOnValueChangedListener(valueListener);
        dayPicker.setDividerDrawable(color);
        dayPicker.setWheelTextColor(textColor);
        dayPicker.setWheelTextSize(textSize);
        dayPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        // The starting day range is the length of the initial month.
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        dayPicker.setMinValue(calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        dayPicker.setValue(dayOfMonth);
        dayPicker.setOnValueChangedListener(valueListener);

        // Only the date section is revealed. Its buttons need separate setters.
        dateLayout.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * hour is 0..23, taken from HOUR_OF_DAY.
     */
    public interface TimePickListener {
        void onTimeSelected(DialogBuilder dialog, int hour, int minute);
    }

    /**
     * The calendar holds today's date with the given hour and minute. Minute changes carry into
     * the hour through it.
     */
    public DialogBuilder setTimePicker(int hour, int minute, final TimePickListener listener) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        //set up style
        int color = R.color.transparent;
        int textColor = editText.getCurrentTextColor();
        float textSize = editText.getTextSize();

        //set up listener
        final NumberPicker.OnValueChangeListener valueListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Example: at 10:59, scrolling minutes from 59 to 00 counts as +1 and gives 11:00,
                // and the hour wheel is refreshed to 11. Scrolling from 00 to 59 borrows an hour.
                if (picker == minutePicker) {
                    final int minuteToAdd;
                    if (oldVal == 59 && newVal == 0)
                        minuteToAdd = 1;
                    else if (oldVal == 0 && newVal == 59)
                        minuteToAdd = -1;
                    else minuteToAdd = newVal - oldVal;
                    calendar.add(Calendar.MINUTE, minuteToAdd);
                } else if (picker == hourPicker) {
                    // The hour is set directly, so it wraps within the wheel without a day change.
                    calendar.set(Calendar.HOUR_OF_DAY, newVal);
                }

                minutePicker.setValue(calendar.get(Calendar.MINUTE));
                hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));

                if (listener != null)
                    listener.onTimeSelected(DialogBuilder.this, calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE));
            }
        };

        //init time and set up formatters
        hourPicker.setDividerDrawable(color);
        hourPicker.setWheelTextColor(textColor);
        hourPicker.setWheelTextSize(textSize);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        // Gives 0..23.
        hourPicker.setMaxValue(calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        hourPicker.setMinValue(calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        hourPicker.setValue(hour);
        hourPicker.setOnValueChangedListener(valueListener);
        minutePicker.setDividerDrawable(color);
        minutePicker.setWheelTextColor(textColor);
        minutePicker.setWheelTextSize(textSize);
        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        // Gives 0..59.
        minutePicker.setMaxValue(calendar.getActualMaximum(Calendar.MINUTE));
        minutePicker.setMinValue(calendar.getActualMinimum(Calendar.MINUTE));
        minutePicker.setValue(minute);
        minutePicker.setOnValueChangedListener(valueListener);

        timeLayout.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Clears the container on each call, so only the latest view is kept. null hides the
     * container.
     */
    public DialogBuilder setCustomView(View view) {
        customViewContainer.removeAllViews();

        if (view != null) {
            screenScaler.scaleView(view);
            customViewContainer.addView(view);
            customViewContainer.setVisibility(View.VISIBLE);
        } else {
            customViewContainer.setVisibility(View.GONE);
        }

        return this;
    }

    /**
     * The checked state lives in a local array owned by the adapter. A negative or out-of-range
     * checkedItem leaves every row unchecked. When cancelDialog is true, a tap dismisses the
     * tracked dialog after the listener runs.
     */
    public DialogBuilder setSingleChoiceItems(final CharSequence[] items, int checkedItem,
                                              final ButtonListener listener, final boolean cancelDialog) {
        final boolean[] checked = new boolean[items.length];
        if (checkedItem >= 0 && checkedItem < checked.length) checked[checkedItem] = true;

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final ItemHolder holder;
                // Rows are reused: a new row is inflated and scaled only when no recycled view is
                // offered, and its holder is stored in the tag.
                if (convertView == null) {
                    holder = new ItemHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_selectitem, null);
                    screenScaler.scaleView(convertView);
                    holder.label = (TextView) convertView.findViewById(R.id.txt);
                    holder.icon = (ImageView) convertView.findViewById(R.id.img_thumb);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemHolder) convertView.getTag();
                }

                holder.label.setText(items[position]);
                holder.icon.setImageResource(checked[position]
                        ? R.drawable.list_selected
                        : R.drawable.list_unselected);

                // Set again on every bind because the click captures this row's position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears every row before marking the tapped one, so exactly one stays
                        // checked. notifyDataSetChanged() then redraws all the icons.
                        for (int i = 0; i < checked.length; i++)
                            checked[i] = false;
                        checked[position] = true;
                        notifyDataSetChanged();
                        if (listener != null)
                            listener.onButtonClicked(DialogBuilder.this, position);
                        // Dismisses only while the content is on screen.
                        if (cancelDialog && isContentShown())
                            dismissIfShown();
                    }
                });

                return convertView;
            }
        });
        listView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * checks belongs to the caller and is changed in place, so the caller can read the final
     * selections from it. It must be at least as long as items.
     */
    public DialogBuilder setMultiChoiceItems(final CharSequence[] items, final boolean[] checks,
                                             final MultiChoiceListener listener, final boolean cancelDialog) {
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final ItemHolder holder;
                if (convertView == null) {
                    holder = new ItemHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_selectitem, null);
                    screenScaler.scaleView(convertView);
                    holder.label = (TextView) convertView.findViewById(R.id.txt);
                    holder.icon = (ImageView) convertView.findViewById(R.id.img_thumb);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemHolder) convertView.getTag();
                }

                holder.label.setText(items[position]);
                holder.icon.setImageResource(checks[position]
                        ? R.drawable.list_selected
                        : R.drawable.list_unselected);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the state and updates only this row's icon, without a full
                        // refresh.
                        checks[position] = !checks[position];
                        holder.icon.setImageResource(checks[position]
                                ? R.drawable.list_selected
                                : R.drawable.list_unselected);
                        if (listener != null)
                            listener.onItemChecked(DialogBuilder.this, position, checks[position]);
                        if (cancelDialog && isContentShown())
                            dismissIfShown();
                    }
                });

                return convertView;
            }
        });
        listView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * null hides the message. The gravity is applied only when a message is shown.
     */
    public DialogBuilder setMessageText(CharSequence message, int gravity) {
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            messageView.setGravity(gravity);
        } else {
            messageView.setVisibility(View.GONE);
        }

        return this;
    }

    public DialogBuilder setMessageLeft(CharSequence message) {
        return setMessageText(message, Gravity.START);
    }

    /**
     * null text hides the button, but a click listener is still installed. With a null listener, a
     * click only dismisses, and only when dismissing is true. The visibility must be set before
     * updateDividers(), which reads it and then recomputes the padding.
     */
    public DialogBuilder setNegativeAction(CharSequence text, final ButtonListener listener, final boolean dismissing) {
        negativeButton.setText(text);
        if (listener != null) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onButtonClicked(DialogBuilder.this, AlertDialog.BUTTON_NEGATIVE);
                    if (dismissing && isContentShown()) dismissIfShown();
                }
            });
        } else {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissing && isContentShown()) dismissIfShown();
                }
            });
        }
        negativeButton.setVisibility(text != null ? View.VISIBLE : View.GONE);
        updateDividers();
        return this;
    }

    /**
     * Same rules as setNegativeAction(), reporting BUTTON_NEUTRAL.
     */
    public DialogBuilder setNeutralAction(CharSequence text, final ButtonListener listener, final boolean dismissing) {
        neutralButton.setText(text);
        if (listener != null) {
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onButtonClicked(DialogBuilder.this, AlertDialog.BUTTON_NEUTRAL);
                    if (dismissing && isContentShown()) dismissIfShown();
                }
            });
        } else {
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissing && isContentShown()) dismissIfShown();
                }
            });
        }
        neutralButton.setVisibility(text != null ? View.VISIBLE : View.GONE);
        updateDividers();
        return this;
    }

    /**
     * Same rules as setNegativeAction(), reporting BUTTON_POSITIVE.
     */
    public DialogBuilder setPositiveAction(CharSequence text, final ButtonListener listener, final boolean dismissing) {
        positiveButton.setText(text);
        if (listener != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onButtonClicked(DialogBuilder.this, AlertDialog.BUTTON_POSITIVE);
                    if (dismissing && isContentShown()) dismissIfShown();
                }
            });
        } else {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissing && isContentShown()) dismissIfShown();
                }
            });
        }
        positiveButton.setVisibility(text != null ? View.VISIBLE : View.GONE);
        updateDividers();
        return this;
    }

    /**
     * View.isShown() is true only while the view and all its ancestors are visible and attached to
     * a window.
     */
    public boolean isContentShown() {
        return contentView != null && contentView.isShown();
    }

    /**
     * Shows or hides the top divider together with the title, then recomputes the paddings. The
     * button dividers are left unchanged.
     */
    public DialogBuilder setTitleText(CharSequence title) {
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            dividerTop.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
            dividerTop.setVisibility(View.GONE);
        }

        updatePadding();
        return this;
    }

    /**
     * Framework-style calls are routed to the custom title view.
     */
    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        return setTitleText(title);
    }

    /**
     * Fills the custom view container. This is why the constructor must call super.setView.
     */
    @Override
    public AlertDialog.Builder setView(View view) {
        return setCustomView(view);
    }

    /**
     * A plain message is shown with start gravity.
     */
    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return setMessageLeft(message);
    }

    public DialogBuilder setCancelableState(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    /**
     * Acts on the statically tracked dialog, not on one held by this builder.
     */
    public void dismissIfShown() {
        if (isContentShown())
            dismissCurrentDialog();
    }

    /**
     * Caches the label and icon lookups of a recycled row.
     */
    private class ItemHolder {
        private TextView label;
        private ImageView icon;
    }
}
