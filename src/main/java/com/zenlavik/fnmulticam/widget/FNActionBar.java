/*
 * A custom action bar view that inflates its layout into itself, caches the child views, and
 * offers setters to show, hide and wire up a back or left icon, a title and message, a dropdown
 * mark and several right-side icon slots. Taps on the title area or dropdown mark go through
 * onClick to the ActionBarListener's onBarClick. showPopup builds a dropdown of PopupItem rows
 * with gradient or random backgrounds and reports the chosen row to the same listener. A separate
 * main content view is kept either below the bar or under a translucent bar, depending on cover
 * mode.
 */
package com.zenlavik.fnmulticam.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MainActivity;

public class FNActionBar extends RelativeLayout implements View.OnClickListener {

    /**
     * One row of the dropdown popup. showPopup reads the four color fields as color resource ids,
     * with 0 meaning unset. imageResId is a drawable resource, and 0 hides the image.
     */
    public static class PopupItem {

        public int bgEndColor, bgStartColor, imageResId, messageColor,
                titleColor;
        public String message;
        public String title;

        /**
         * Extra values carried with the item for the caller. showPopup never reads them; only
         * toString prints them.
         */
        public Object[] userInfo;

        public PopupItem(int imageResId, String title, String message,
                int bgStartColor, int bgEndColor, int titleColor,
                int messageColor, Object... userInfo) {
            this.imageResId = imageResId;
            this.title = title;
            this.message = message;
            this.bgStartColor = bgStartColor;
            this.bgEndColor = bgEndColor;
            this.titleColor = titleColor;
            this.messageColor = messageColor;
            this.userInfo = userInfo;
        }

        @Override
        public String toString() {
            String result = "imgRes: " + imageResId + ", title: " + title
                    + ", msg: " + message + ", bgStartColor: " + bgStartColor
                    + ", bgEndColor: " + bgEndColor + ", txtTitleColor: "
                    + titleColor + ", txtMsgColor: " + messageColor;
            // With no varargs passed, userInfo is an empty array, so the loop adds nothing.
            for (int i = 0; i < userInfo.length; i++) {
                result += ", userInfo[" + i + "]: " + userInfo[i];
            }
            return result;
        }

    }

    /**
     * Receives taps on the title area or dropdown mark through onBarClick. It also receives the
     * item and position chosen in the popup built by showPopup, through onItemSelected.
     */
    public interface ActionBarListener {

        void onBarClick();

        void onItemSelected(PopupItem item, int pos);
    }

    /**
     * backIcon is the built-in back button. leftIcon takes its place when setLeftIcon gets a
     * custom drawable.
     */
    private ImageView backIcon,
            
            leftIcon,
            rightIcon1,
            rightIcon2,
            rightIcon3,
            icon1,
            icon2,
            icon3,
            spinnerMark;
    /**
     * For each slot N, iconNText sits beside iconN when both a drawable and text are set.
     * iconNOnlyText is used when there is text but no drawable.
     */
    private TextView
            icon1Text,
            icon1OnlyText,
            icon2Text,
            icon2OnlyText,
            icon3Text,
            icon3OnlyText;
    
    private LinearLayout
    	titleLayout,
    	icon1Layout,
    	icon2Layout,
    	icon3Layout;
    private TextView
    		titleText,
            msgText,
            rightText1;

    /**
     * Set by setTitleListener. It gets both title taps and popup selections.
     */
    private ActionBarListener listener;

    private View mainLayout;

    /**
     * Null until the first showPopup call and replaced by each later one, so onClick and
     * dismissPopup act on the latest popup.
     */
    private ItemPopupWindow popup;

    /**
     * Only created when the context is an Activity; when it is null, popup rows are left unscaled.
     */
    private ScreenScaler scaler;

    /**
     * Kept even while no main layout is set, so setMainLayout can apply it later.
     */
    private boolean coverMode = false;

    public FNActionBar(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.ui_actionbar, this,
                true);
        initViews(view);
    }

    public FNActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.ui_actionbar, this,
                true);
        initViews(view);
    }

    public FNActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.ui_actionbar, this,
                true);
        initViews(view);
    }

    /**
     * Linear interpolation: f of 0 gives a, 1 gives b, and 0.5 gives the midpoint.
     */
    private float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    // interpolates between two colors in HSV space
    private int blendColor(int a, int b, float radio) {
        float[] hsva1 = new float[3];
        float[] hsvb2 = new float[3];

        Color.colorToHSV(a, hsva1);
        Color.colorToHSV(b, hsvb2);

        // Hue, saturation and value are each interpolated separately and written over the second
        // color's array. Hue is interpolated as a plain number, so going from 350 to 10 degrees
        // passes through 180 rather than wrapping around.
        hsvb2[0] = lerp(hsva1[0], hsvb2[0], radio);
        hsvb2[1] = lerp(hsva1[1], hsvb2[1], radio);
        hsvb2[2] = lerp(hsva1[2], hsvb2[2], radio);

        // HSVToColor returns a fully opaque color, so any alpha in a or b is dropped.
        return Color.HSVToColor(hsvb2);
    }

    /**
     * Called from every constructor after ui_actionbar has been inflated into this view, so each
     * id looked up here must exist in that layout.
     */
    private void initViews(View v) {
        if (getContext() instanceof Activity) {
            scaler = new ScreenScaler((Activity) getContext(), 1080, 1920, 0);
        }

        backIcon = (ImageView) v.findViewById(R.id.img_back);
        leftIcon = (ImageView) v.findViewById(R.id.img_left1);
        rightIcon1 = (ImageView) v.findViewById(R.id.img_right1);
        rightIcon2 = (ImageView) v.findViewById(R.id.img_right2);
        rightIcon3 = (ImageView) v.findViewById(R.id.img_right3);
        icon1 = (ImageView) v.findViewById(R.id.image_icon1);
        icon2 = (ImageView) v.findViewById(R.id.image_icon2);
        icon3 = (ImageView) v.findViewById(R.id.image_icon3);
        icon1Text = (TextView) v.findViewById(R.id.txt_icon1);
        icon2Text = (TextView) v.findViewById(R.id.txt_icon2);
        icon3Text = (TextView) v.findViewById(R.id.txt_icon3);
        icon1OnlyText = (TextView) v.findViewById(R.id.txt_icon1_only);
        icon2OnlyText = (TextView) v.findViewById(R.id.txt_icon2_only);
        icon3OnlyText = (TextView) v.findViewById(R.id.txt_icon3_only);
        spinnerMark = (ImageView) v.findViewById(R.id.spinner_mark);
        titleLayout = (LinearLayout) v.findViewById(R.id.ll_title);
        icon1Layout = (LinearLayout) v.findViewById(R.id.ll_right_icon_txt1);
        icon2Layout = (LinearLayout) v.findViewById(R.id.ll_right_icon_txt2);
        icon3Layout = (LinearLayout) v.findViewById(R.id.ll_right_icon_txt3);
        
        titleText = (TextView) v.findViewById(R.id.txt_title);
        msgText = (TextView) v.findViewById(R.id.txt_msg);
        rightText1 = (TextView)v.findViewById(R.id.txt_right1);
        
        // The dropdown mark starts hidden and only becomes visible through setTitleListener. Taps
        // on the back icon are handled in onClick rather than by a caller's listener.
        spinnerMark.setOnClickListener(this);
        spinnerMark.setVisibility(View.GONE);
        backIcon.setOnClickListener(this);
    }

    /**
     * Does nothing before the first showPopup call.
     */
    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    // -1 hides both icons, 0 shows the back icon, any other value is a custom drawable
    public void setLeftIcon(int drawable, OnClickListener listener) {
        if (drawable == -1) {
            leftIcon.setVisibility(View.GONE);
            backIcon.setVisibility(View.GONE);
        } else if (drawable == 0) {
            leftIcon.setVisibility(View.GONE);
            backIcon.setVisibility(View.VISIBLE);
        } else {
            backIcon.setVisibility(View.GONE);
            leftIcon.setImageResource(drawable);
            // The custom icon gets the caller's listener, unlike the back icon, whose tap is
            // handled in onClick.
            leftIcon.setOnClickListener(listener);

            leftIcon.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * A zero drawable with non-null text shows the text-only view. For example, setIcon1(0,
     * "Edit", l) shows icon1OnlyText wired to l and hides icon1 and icon1Text, while (0, null, l)
     * hides the whole group. When text is null, the old text stays in the view but the view is
     * hidden.
     */
    public void setIcon1(int drawable, String text, OnClickListener listener) {
        
        if (drawable != 0) {
            icon1.setImageResource(drawable);
            icon1.setOnClickListener(listener);
            if(text != null) {
            	icon1Text.setText(text);
            	icon1Text.setOnClickListener(listener);
            }
        } else {
        	if(text != null) {        		
        		icon1OnlyText.setText(text);
        		icon1OnlyText.setOnClickListener(listener);
        	}        	
        }
        icon1.setVisibility((drawable != 0) ? View.VISIBLE : View.GONE);
        icon1Text.setVisibility((drawable != 0 && text != null) ? View.VISIBLE : View.GONE);
        icon1OnlyText.setVisibility((drawable == 0 && text != null) ? View.VISIBLE : View.GONE);
        
        // The container stays visible as long as either the icon or the text is present.
        icon1Layout.setVisibility((drawable != 0 || text != null) ? View.VISIBLE : View.GONE);
    }

    /**
     * A null listener hides the dropdown mark and removes the title click handler. A non-null one
     * routes title taps to onClick, and hasDropdown only decides whether the mark is shown.
     */
    public void setTitleListener(ActionBarListener listener, boolean hasDropdown) {
        this.listener = listener;
        spinnerMark.setVisibility((this.listener != null && hasDropdown) ? View.VISIBLE
                : View.GONE);
        titleLayout.setOnClickListener((listener == null) ? null : this);
    }

    public void setTitleAndMsg(String title, String msg) {
    	setTitle(title);
    	setMsg(msg);
    }

    /**
     * Builds a new popup on every call, fills it from items through an adapter and anchors it
     * below this bar. A row selection is forwarded to the listener from setTitleListener, with the
     * item and its index.
     */
    public void showPopup(final PopupItem[] items, final boolean actionStyle) {
        popup = new ItemPopupWindow(getContext(), actionStyle);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dropping the adapter on dismiss means the window no longer refers to this items
                // array.
                popup.populateItems((ListAdapter) null);
            }
        });
        popup.populateItems(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int pos) {
                return items[pos];
            }

            @Override
            public long getItemId(int pos) {
                return pos;
            }

            @Override
            public View getView(int pos, View view, ViewGroup parent) {
                PopupItem item = items[pos];
                // A fresh row is inflated on every call and the recycled view is ignored. In
                // action style the row reuses the bar's own layout, whose bar section is hidden
                // below so only its popup section shows.
                View v = LayoutInflater.from(getContext()).inflate(
                        actionStyle ? R.layout.ui_actionbar : R.layout.adapter_multi_function_item,
                        null);
                if (scaler != null) {
                    scaler.scaleView(v);
                }
                RelativeLayout actionbar_rl = (RelativeLayout) v.findViewById(R.id.rl_actionbar);
                RelativeLayout popupItem_rl = (RelativeLayout) v.findViewById(R.id.rl_popupitem);
                ImageView popupItem_img = (ImageView) v.findViewById(R.id.img_popup_left1);
                TextView popupItem_title = (TextView) v.findViewById(R.id.txt_popup_title);
                TextView popupItem_msg = (TextView) v.findViewById(R.id.txt_popup_msg);
                
                if(actionStyle) {
                	actionbar_rl.setVisibility(View.GONE);
                }
                popupItem_rl.setVisibility(View.VISIBLE);
                
                if (item.imageResId != 0) {
                    popupItem_img.setImageResource(item.imageResId);
                    popupItem_img.setVisibility(View.VISIBLE);
                } else {
                	popupItem_img.setVisibility(View.GONE);
                }
                if (item.title != null) {
                	popupItem_title.setText(item.title);
                	popupItem_title.setVisibility(View.VISIBLE);
                	popupItem_title.setSelected(true);
                }else {
                	popupItem_title.setVisibility(View.GONE);
                }
                if (item.message != null) {
                	popupItem_msg.setText(item.message);
                	popupItem_msg.setVisibility(View.VISIBLE);
                	popupItem_msg.setSelected(true);
                }else {
                	popupItem_msg.setVisibility(View.GONE);
                }
                
                if (item.bgStartColor != 0 || item.bgEndColor != 0) {
                	// gradient from the start color on the first item to the end color on the last
                	float radio = getCount() > 1 ? ((float) 100 / (float) (getCount() - 1)) / 100 : 0;
                	int color = FNActionBar.this.blendColor(getResources().getColor(item.bgStartColor), getResources().getColor(item.bgEndColor), radio * pos);
                	v.setBackgroundColor(color);
                }else {
                	// With no colors set, each channel is 200 minus a random 0 to 49, which gives
                	// 151 to 200. That is always two hex digits, so the string parses as a random
                	// light color.
                	v.setBackgroundColor(Color.parseColor("#" + Integer.toHexString(200 - (int) (Math.random() * 50))
                				+ Integer.toHexString(200 - (int) (Math.random() * 50))
                				+ Integer.toHexString(200 - (int) (Math.random() * 50))));
                }
                
                // The text colors are resource ids; 0 keeps the layout's default color.
                if (item.titleColor != 0) {
                	popupItem_title.setTextColor(getResources().getColor(item.titleColor));
                }
                if (item.messageColor != 0) {
                	popupItem_msg.setTextColor(getResources().getColor(item.messageColor));
                }
                return v;
            }
        });
        popup.setListener(new ItemPopupWindow.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ItemPopupWindow window, View v, int pos) {
                listener.onItemSelected(items[pos], pos);
            }
        });
        // Drops down beneath this bar's bounds.
        popup.showAsDropDown(this);
    }

    /**
     * Hides the right icons and all three icon groups. The left or back icon, title, message and
     * rightText1 are left as they are.
     */
    public void hideAll() {
        rightIcon1.setVisibility(View.GONE);
        rightIcon2.setVisibility(View.GONE);
        rightIcon3.setVisibility(View.GONE);
        
        icon1Layout.setVisibility(View.GONE);
        icon2Layout.setVisibility(View.GONE);
        icon3Layout.setVisibility(View.GONE);
        icon1.setVisibility(View.GONE);
        icon2.setVisibility(View.GONE);
        icon3.setVisibility(View.GONE);
        icon1Text.setVisibility(View.GONE);
        icon2Text.setVisibility(View.GONE);
        icon3Text.setVisibility(View.GONE);
        icon1OnlyText.setVisibility(View.GONE);
        icon2OnlyText.setVisibility(View.GONE);
        icon3OnlyText.setVisibility(View.GONE);
    }

    /**
     * 0 hides the icon; any other value is a drawable resource shown with the given listener.
     */
    public void setRightIcon1(int drawable, OnClickListener listener) {
        if (drawable != 0) {
            rightIcon1.setImageResource(drawable);
            rightIcon1.setOnClickListener(listener);
            rightIcon1.setVisibility(View.VISIBLE);
        } else {
            rightIcon1.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as setIcon1, applied to the second slot.
     */
    public void setIcon2(int drawable, String text, OnClickListener listener) {
        if (drawable != 0) {
            icon2.setImageResource(drawable);
            icon2.setOnClickListener(listener);
            if(text != null) {
            	icon2Text.setText(text);
            	icon2Text.setOnClickListener(listener);
            }
        } else {
        	if(text != null) {        		
        		icon2OnlyText.setText(text);
        		icon2OnlyText.setOnClickListener(listener);
        	}        	
        }
        icon2.setVisibility((drawable != 0) ? View.VISIBLE : View.GONE);
        icon2Text.setVisibility((drawable != 0 && text != null) ? View.VISIBLE : View.GONE);
        icon2OnlyText.setVisibility((drawable == 0 && text != null) ? View.VISIBLE : View.GONE);
        
        icon2Layout.setVisibility((drawable != 0 || text != null) ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as setRightIcon1, for the second right icon.
     */
    public void setRightIcon2(int drawable, OnClickListener listener) {
        if (drawable != 0) {
            rightIcon2.setImageResource(drawable);
            rightIcon2.setOnClickListener(listener);
            rightIcon2.setVisibility(View.VISIBLE);
        } else {
            rightIcon2.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE also counts as not shown.
     */
    public boolean isBarShown() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isCoverMode() {
        return coverMode;
    }

    /**
     * Returns the stored text even while the message view is hidden.
     */
    public String getMsg() {
        return msgText.getText().toString();
    }

    public String getTitle() {
    	return titleText.getText().toString();
    }
    
    /**
     * While no popup is showing, a tap on the title or mark calls onBarClick. While one is
     * showing, the same tap dismisses it instead, so repeated taps toggle the popup.
     */
    @Override
    public void onClick(View v) {
        if (v == titleLayout || v == spinnerMark) {
            if (listener != null && (popup == null || !popup.isShowing())) {
                listener.onBarClick();
            } else {
                popup.dismiss();
            }
        }else if(v == backIcon) {
        	// Back goes straight to the activity's static instance, not to the listener.
        	MainActivity.instance.onBackPressed();
        }
    }

    // in cover mode the main layout is drawn under a translucent action bar
    public void setCoverMode(boolean coverMode) {
        this.coverMode = coverMode;
        if (mainLayout != null) {
            // The main layout's params are cast to RelativeLayout.LayoutParams, so it must sit in
            // a RelativeLayout.
            RelativeLayout.LayoutParams params = (LayoutParams) mainLayout
                    .getLayoutParams();
            if (coverMode) {
                // An anchor of 0 removes the BELOW rule, so the main layout starts at the top
                // under the bar. The bar is then drawn at 70% opacity.
                params.addRule(RelativeLayout.BELOW, 0);
                setAlpha(0.7f);
            } else {
                // Puts the main layout below the view with id actionbar again and makes the bar
                // opaque.
                params.addRule(RelativeLayout.BELOW, R.id.actionbar);
                setAlpha(1.0f);
            }
            mainLayout.setLayoutParams(params);
        }
    }

    public void setMainLayout(View mainLayout) {
        this.mainLayout = mainLayout;
        // Reapplies the current mode, so a mode chosen before the layout was set takes effect now.
        setCoverMode(coverMode);
    }

    /**
     * null hides the message. Otherwise the text is shown and the view is selected, which lets a
     * marquee TextView scroll long text.
     */
    public void setMsg(String rssi) {
    	if(rssi != null) {
    		msgText.setText(rssi);
    		msgText.setVisibility(View.VISIBLE);
    		msgText.setSelected(true);
    	}else {
    		msgText.setVisibility(View.GONE);
    	}
    }

    /**
     * Same null rule as setMsg.
     */
    public void setTitle(String title) {
    	if(title != null) {
    		titleText.setText(title);
    		titleText.setVisibility(View.VISIBLE);
    		titleText.setSelected(true);
    	}else {
    		titleText.setVisibility(View.GONE);
    	}
    }

}
