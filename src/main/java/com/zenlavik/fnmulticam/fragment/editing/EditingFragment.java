/*
 * Runs one editing screen for either a video or a photo project: it keeps the project's clips in
 * static lists, shows them on a video or photo view with an overlay draw view on top, and lets the
 * user trim, place, recolor, mute and delete them before exporting. An EditingStatus picks the
 * active panel; each setup method shows that panel's controls, binds the grid to one adapter and
 * copies the clip at selectedIndex into pending fields through applyEditState. Most touch
 * listeners and seek bars change only those pending fields and set modified; the action bar's
 * confirm button writes them onto the selected clip, and cancel reloads them. The clip lists are
 * static and shared by every instance: showEditing fills them, and in this class only the give-up
 * dialog empties them. Export runs FNEditingManager on a worker thread, and its callbacks post
 * codes to a main-thread handler that drives the progress view and the share dialog.
 */
package com.zenlavik.fnmulticam.fragment.editing;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenlavik.common.Logger;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.editing.adapter.ClipListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.adapter.EditingFileListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.adapter.FileListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.adapter.MediaListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.adapter.TrackListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.function.FNFunction;
import com.zenlavik.fnmulticam.fragment.editing.function.FNHeaderGridView;
import com.zenlavik.fnmulticam.fragment.editing.function.FNRangeSeekBar;
import com.zenlavik.fnmulticam.fragment.editing.function.FNRangeSeekBarListener;
import com.zenlavik.fnmulticam.fragment.editing.function.HorizontalRangeSeekBar;
import com.zenlavik.fnmulticam.fragment.editing.function.RangeSeekBarListener;
import com.zenlavik.fnmulticam.fragment.editing.function.TimeItem;
import com.zenlavik.fnmulticam.fragment.editing.player.FNVideoView;
import com.zenlavik.fnmulticam.fragment.editing.view.ColorBarPreview;
import com.zenlavik.fnmulticam.fragment.editing.view.FNCircleProgress;
import com.zenlavik.fnmulticam.fragment.editing.view.FNDrawView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNPhotoView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNThicknessPreView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNTypefacePicker;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment2;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.ToastHelper;
import com.alrivel.fnediting.EditingCallback;
import com.alrivel.fnediting.EditingMode;
import com.alrivel.fnediting.FNEditingManager;
import com.alrivel.fnediting.clips.Clip;
import com.alrivel.fnediting.clips.DrawingClip;
import com.alrivel.fnediting.clips.ImageClip;
import com.alrivel.fnediting.clips.PhotoClip;
import com.alrivel.fnediting.clips.TextClip;
import com.alrivel.fnediting.clips.VideoClip;
import com.alrivel.fnediting.clips.VideoTrimClip;
import com.alrivel.fnediting.util.TimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Holds all editing UI state for one screen. showEditing builds each instance and sets editingType
 * and editingStatus before the fragment is shown, and onCreate and onCreateView depend on those
 * two fields to build the adapters and the first panel.
 */
public class EditingFragment extends BaseFragment {
    /**
     * The clip lists are static, so they outlive any one fragment and every instance shares them.
     * Each typed list holds the same objects as allClips. Every add or remove in this class
     * changes the typed list and allClips together, so clips of one kind keep the same relative
     * order in both.
     */
    public static ArrayList<VideoClip> videoClips = new ArrayList<VideoClip>();
    public static ArrayList<PhotoClip> photoClips = new ArrayList<PhotoClip>();
    public static ArrayList<TextClip> textClips = new ArrayList<TextClip>();
    public static ArrayList<ImageClip> imageClips = new ArrayList<ImageClip>();
    public static ArrayList<DrawingClip> drawLineClips = new ArrayList<DrawingClip>();
    public static ArrayList<VideoTrimClip> audioClips = new ArrayList<VideoTrimClip>();
    /**
     * allClips keeps insertion order. The timeline loaders, the overlay visibility loops,
     * removeOutOfRangeClips and the exporter all walk it. drawView items are added in this order,
     * while the visibility calls name each item by its index in the matching typed list.
     */
    public static ArrayList<Clip> allClips = new ArrayList<Clip>();

    private ScreenScaler screenScaler;

    private FNCircleProgress exportProgressView;
    private FNVideoView videoView;
    private FNPhotoView photoView;
    private FNDrawView drawView;

    private FNFunction functionPanel;
    private RelativeLayout functionLayout;
    private LinearLayout playerControlLayout;
    private RelativeLayout infoControlLayout;
    private ImageView playPauseImage;
    private FNRangeSeekBar playBar;
    private HorizontalRangeSeekBar rangeSeekBar;
    private FNHeaderGridView gridView;
    private FNThicknessPreView thicknessPreview;
    private SeekBar thicknessSeekBar;
    private LinearLayout colorBarBorderLayout;
    private ColorBarPreview colorBarPreview;
    private ColorBar colorBar;
    private FNTypefacePicker typefacePicker;
    private ImageView maskView;

    private RelativeLayout controlLayout;
    private LinearLayout previewLayout;
    private LinearLayout videoEditingLayout;
    private LinearLayout photoEditingLayout;
    private LinearLayout textLayout;
    private LinearLayout drawLineLayout;

    private FNEditingManager editingManager;

    private EditingMode editingType;
    private EditingStatus editingStatus;

    private VideoClip selectedVideo;
    private TextClip selectedTextClip;
    private ImageClip selectedImage;
    private DrawingClip selectedDrawLine;
    private VideoTrimClip selectedAudio;

    private EditingFileListAdapter editingFileAdapter;
    private ClipListAdapter clipAdapter;
    private TrackListAdapter trackAdapter;
    private MediaListAdapter mediaAdapter;
    private FileListAdapter fileAdapter;
    /**
     * True while the current panel has pending changes. updateActionBar then passes the cancel and
     * confirm icons, and while it stays true the grid item taps that would change the selection
     * are ignored.
     */
    public boolean modified = false;
    /**
     * Set and cleared by uiHandler. While it is true, the save button in preview or photo editing
     * does not open another save dialog.
     */
    private boolean exporting = false;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so thickness changes made by
     * code are not copied into the selected drawing.
     */
    private boolean seekBarTouching = false;
    /**
     * True while a drawing started by the media grid's add button is on screen but not yet kept.
     * Confirm and cancel check it to decide whether drawView must be rebuilt from allClips.
     */
    private boolean drawLineAdding = false;
    /**
     * Index into the typed list of the current status (videoClips, textClips, imageClips,
     * drawLineClips or audioClips), or -1 when nothing is selected. The editing, text, image,
     * drawing and audio setup methods branch on -1 and otherwise call get on that list with it.
     */
    public int selectedIndex;
    /**
     * Sum of the video clips' trimmed lengths in milliseconds, rebuilt by loadVideoTimeline. It
     * sets the play bar's length and the default and maximum span of new overlays.
     * loadPhotoTimeline never changes it.
     */
    private float totalDuration;
    /**
     * Pending mute flag for the selected video. Because it is a Boolean, applyEditState must have
     * set it before the mute button or the video confirm unboxes it.
     */
    private Boolean muted;
    /**
     * The fields from here to posY hold pending values. applyEditState copies them from the
     * selected clip, the listeners change them, and the confirm button writes them back to the
     * clip.
     */
    private String textContent;
    private Typeface textTypeface;
    private int textColor;
    private int lineColor;
    private int lineThickness;
    private int startTime;
    private int endTime;
    private int trackPosition;
    private float posX;
    private float posY;
    /**
     * scaleX carries the pending rotation and scaleY the pending scale. applyEditState stores
     * rotate and scale into them, drawViewListener updates them, and the text and image confirm
     * branches pass them to setRotate and setScale.
     */
    private float scaleX;
    private float scaleY;

    /**
     * Position in the resolution list chosen in the save dialog. It starts at 0 and is kept
     * between dialogs, and startEditing receives it unchanged as the resolution choice.
     */
    private int resolutionIndex = 0;
    /**
     * Assigned on the export thread from startEditing's return value. The share dialog reads it to
     * build the FileInfo it passes to FileManager.
     */
    private String outputPath;
    /**
     * Written by editingCallback.onProgress and read by uiHandler case 1, which truncates it to
     * int for the progress view.
     */
    private float exportProgress;

    /**
     * fontNames and fontTypefaces are parallel arrays. The picker shows fontNames with values 0 to
     * length - 1, and pickerListener uses the picked value as an index into fontTypefaces, so both
     * arrays must keep the same length and order.
     */
    private String[] fontNames = {"SERIF", "SANS_SERIF", "MONOSPACE", "ORANGE", "HELVETICAMAZING"};
    /**
     * This initializer runs whenever a fragment object is created, including in showEditing, so
     * each new instance reads both font files under MyApplication.fontsPath.
     */
    private Typeface[] fontTypefaces = {Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE, Typeface.createFromFile(MyApplication.fontsPath + "orange.ttf"), Typeface.createFromFile(MyApplication.fontsPath + "Helveticamazing.ttf")};

    /**
     * Maps a media path to its own thumbnail folder by replacing every '/' and '.' with '_'. For
     * example, /sdcard/a.mp4 becomes editing_cache/_sdcard_a_mp4/ under MyApplication.cachePath.
     */
    private File getEditingCacheDir(String path) {
        return new File(MyApplication.cachePath + "editing_cache" + File.separator + path.replace("/", "_").replace(".", "_") + File.separator);
    }

    /**
     * Returns a file in the same folder as getEditingCacheDir, named ThumbNail followed by the
     * time. The caller passes the frame time in microseconds, so a frame at 5 s is stored as
     * ThumbNail5000000.
     */
    private File getThumbnailFile(String path, int time) {
        return new File(MyApplication.cachePath + "editing_cache" + File.separator + path.replace("/", "_").replace(".", "_") + File.separator + "ThumbNail" + String.valueOf(time));
    }

    /**
     * Rebuilds the action bar on each call. Back always calls onBack. icon1 and iconStr1 go to the
     * icon2 slot, whose click cancels pending changes. icon2 and iconStr2 go to the icon1 slot,
     * whose click saves or confirms. updateActionBar passes 0 and null for the cancel and confirm
     * slots while nothing is modified.
     */
    private void setupActionBar(String title, final int backIcon, final int icon1, final int icon2, final String iconStr1, final String iconStr2) {
        getActionBar().show();
        // Clears any title listener and hides every item before the chosen title and icons are
        // set, so nothing from the previous panel stays on the bar.
        getActionBar().setTitleListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().hideAll();
        getActionBar().setTitleAndMsg(title, null);
        getActionBar().setLeftIcon(backIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        // Cancel handler: each branch clears modified and calls refreshStatus(false). That reloads
        // the pending fields from the selected clip through the setup method, so every unconfirmed
        // edit is dropped.
        getActionBar().setIcon2(icon1, iconStr1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (editingStatus) {
                    case STATUS_VIDEO_EDITING:
                        modified = false;
                        refreshStatus(false);
                        break;
                    case STATUS_TEXT:
                        modified = false;
                        refreshStatus(false);
                        break;
                    case STATUS_IMAGE:
                        modified = false;
                        refreshStatus(false);
                        break;
                    // A drawing being added had its view put straight into drawView and never
                    // joined the lists. Rebuilding drawView from allClips therefore removes it,
                    // and selectedIndex then points at the last kept drawing, or is -1 when there
                    // is none.
                    case STATUS_DRAW_LINE:
                        modified = false;
                        if (drawLineAdding) {
                            drawView.removeAllViews();
                            drawView.clearItems();
                            for (int i = 0; i < allClips.size(); i++) {
                                Clip clip = allClips.get(i);
                                if (clip != null) {
                                    if (clip instanceof TextClip) {
                                        drawView.addText((TextClip) clip);
                                    } else if (clip instanceof ImageClip) {
                                        drawView.addImage((ImageClip) clip);
                                    } else if (clip instanceof DrawingClip) {
                                        drawView.addSticker((DrawingClip) clip);
                                    }
                                }
                            }
                            selectedIndex = drawLineClips.size() - 1;
                        }
                        drawLineAdding = false;
                        refreshStatus(false);
                        break;
                    case STATUS_AUDIO:
                        modified = false;
                        refreshStatus(false);
                        break;
                    default:
                        break;
                }
            }
        });
        // Confirm or save handler. In preview and photo editing it opens the save dialog unless an
        // export is running. In the other statuses it writes the pending fields onto the selected
        // clip, refreshes the panel and shows a short toast.
        getActionBar().setIcon1(icon2, iconStr2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (editingStatus) {
                    case STATUS_PREVIEW:
                        if (!exporting) {
                            showSaveDialog();
                        }
                        break;
                    // Writing the trim back changes this clip's trimmed length, and with it the
                    // project length. removeOutOfRangeClips therefore runs before the refresh,
                    // dropping or shortening overlays that now fall past the new end.
                    case STATUS_VIDEO_EDITING:
                        modified = false;
                        selectedVideo.setStartTime(startTime);
                        selectedVideo.setEndTime(endTime);
                        selectedVideo.setLayer(trackPosition);
                        selectedVideo.setMute(muted.booleanValue());
                        removeOutOfRangeClips();
                        refreshStatus(false);
                        ToastHelper.makeToast(getContext(), getString(R.string.fn_toast_editing_video), 1000).show();
                        break;
                    case STATUS_PHOTO_EDITING:
                        if (!exporting) {
                            showSaveDialog();
                        }
                        break;
                    // Copies every pending text property in one step, including the position,
                    // rotation and scale that drawViewListener collected while the text was
                    // dragged or pinched.
                    case STATUS_TEXT:
                        modified = false;
                        selectedTextClip.setText(textContent);
                        selectedTextClip.setTextColor(textColor);
                        selectedTextClip.setTypeface(textTypeface);
                        selectedTextClip.setStartTime(startTime);
                        selectedTextClip.setEndTime(endTime);
                        selectedTextClip.setLayer(trackPosition);
                        selectedTextClip.setPositionX(posX);
                        selectedTextClip.setPositionY(posY);
                        selectedTextClip.setRotate(scaleX);
                        selectedTextClip.setScale(scaleY);
                        refreshStatus(false);
                        ToastHelper.makeToast(getContext(), getString(R.string.fn_toast_text), 1000).show();
                        break;
                    case STATUS_IMAGE:
                        modified = false;
                        selectedImage.setStartTime(startTime);
                        selectedImage.setEndTime(endTime);
                        selectedImage.setLayer(trackPosition);
                        selectedImage.setPositionX(posX);
                        selectedImage.setPositionY(posY);
                        selectedImage.setRotate(scaleX);
                        selectedImage.setScale(scaleY);
                        refreshStatus(false);
                        ToastHelper.makeToast(getContext(), getString(R.string.fn_toast_image), 1000).show();
                        break;
                    // colorBarListener and thicknessListener already write color and thickness to
                    // selectedDrawLine as they change; this copies the pending values again along
                    // with time, layer and position.
                    case STATUS_DRAW_LINE:
                        modified = false;
                        selectedDrawLine.setStartTime(startTime);
                        selectedDrawLine.setEndTime(endTime);
                        selectedDrawLine.setLayer(trackPosition);
                        selectedDrawLine.setPositionX(posX);
                        selectedDrawLine.setPositionY(posY);
                        selectedDrawLine.setDrawLineColor(lineColor);
                        selectedDrawLine.setDrawLineThickness(lineThickness);
                        // A new drawing is kept only when isLineDrawing returns true. Either way
                        // drawView is rebuilt from allClips so its items match the lists again,
                        // and selectedIndex becomes the last drawing, which is the new one when it
                        // was kept.
                        if (drawLineAdding) {
                            if (selectedDrawLine.isLineDrawing()) {
                                drawLineClips.add(selectedDrawLine);
                                allClips.add(selectedDrawLine);
                            }
                            drawView.removeAllViews();
                            drawView.clearItems();
                            for (int i = 0; i < allClips.size(); i++) {
                                Clip clip = allClips.get(i);
                                if (clip != null) {
                                    if (clip instanceof TextClip) {
                                        drawView.addText((TextClip) clip);
                                    } else if (clip instanceof ImageClip) {
                                        drawView.addImage((ImageClip) clip);
                                    } else if (clip instanceof DrawingClip) {
                                        drawView.addSticker((DrawingClip) clip);
                                    }
                                }
                            }
                            selectedIndex = drawLineClips.size() - 1;
                        }
                        drawLineAdding = false;
                        refreshStatus(false);
                        ToastHelper.makeToast(getContext(), getString(R.string.fn_toast_draw_line), 1000).show();
                        break;
                    // For an audio clip only the time range and layer are written. refreshStatus
                    // then reloads the clip into videoView with its new trim.
                    case STATUS_AUDIO:
                        modified = false;
                        selectedAudio.setStartTime(startTime);
                        selectedAudio.setEndTime(endTime);
                        selectedAudio.setLayer(trackPosition);
                        refreshStatus(false);
                        ToastHelper.makeToast(getContext(), getString(R.string.fn_toast_music), 1000).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled, with one neutral button that has no listener.
     * uiHandler uses it to report a failed export.
     */
    private void showMessageDialog(String title, String message) {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(title);
        dialog.setMessageLeft(message);
        dialog.setCancelableState(false);
        dialog.setNeutralAction(getString(R.string.fn_dialog_save_btn_ok), null, true);
        dialog.show();
    }

    /**
     * Serves two cases. With isAdd true it creates a new text clip and the field starts empty;
     * with isAdd false it changes the selected clip's text and the field starts with text.
     */
    private void showTextInputDialog(final String text, final boolean isAdd) {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(isAdd ? getString(R.string.fn_dialog_text_add_title) : getString(R.string.fn_dialog_text_change_title));
        dialog.setCancelableState(false);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_editing_text, null);
        final EditText editText = (EditText) view.findViewById(R.id.ed_text);
        editText.setText(isAdd ? null : text);
        dialog.setCustomView(view);
        dialog.setPositiveAction(getString(R.string.fn_dialog_text_add_change_btn_ok), new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) {
                if (isAdd) {
                    // Input that is blank after trimming falls back to the default string;
                    // otherwise the untrimmed text is kept. The clip spans 0 to the shorter of
                    // totalDuration and the range bar's scrollable time, so with 45000 and 30000
                    // it ends at 30000.
                    TextClip textClip = new TextClip("".equals(editText.getText().toString().trim()) ? getString(R.string.fn_dialog_text_default) : editText.getText().toString(),
                            0,
                            (totalDuration <= rangeSeekBar.getScrollableTime()) ? (int) totalDuration : (int) rangeSeekBar.getScrollableTime(),
                            getContext().getResources().getDimensionPixelOffset(R.dimen.editing_add_text),
                            Color.YELLOW,
                            Typeface.MONOSPACE,
                            200,
                            200);
                    // The new clip goes into both lists and into drawView. selectedIndex is set to
                    // its index, the last in textClips, so refreshStatus opens it for editing at
                    // once.
                    textClips.add(textClip);
                    allClips.add(textClip);
                    drawView.addText(textClip);
                    selectedIndex = textClips.size() - 1;
                    refreshStatus(false);
                } else if (!textContent.equals(editText.getText().toString())) {
                    // Only the pending textContent and the drawView preview change here; the clip
                    // receives the text on confirm. If the text is unchanged, modified and the
                    // action bar are left as they were.
                    textContent = editText.getText().toString();
                    drawView.setText(textContent);
                    modified = true;
                    updateActionBar();
                }
            }
        }, true);
        dialog.setNegativeAction(getString(R.string.fn_dialog_text_add_change_btn_cancel), null, true);
        dialog.show();
    }

    /**
     * Entry point. It creates the fragment, appends the given clips to the static lists, picks the
     * starting selection for the mode and status, and shows the fragment. The lists are not
     * cleared first, so clips already in them stay part of the project.
     */
    public static void showEditing(ArrayList<Clip> clips, EditingMode mode, EditingStatus status, boolean addBackStack) {
        EditingFragment fragment = new EditingFragment();
        fragment.editingType = mode;
        fragment.editingStatus = status;
        if (clips != null) {
            for (int i = 0; i < clips.size(); i++) {
                // Only video, photo, image and trim clips are taken; text and drawing clips passed
                // in are skipped. Null entries are skipped too.
                Clip clip = clips.get(i);
                if (clip != null) {
                    if (clip instanceof VideoClip) {
                        videoClips.add((VideoClip) clip);
                        allClips.add(clip);
                    } else if (clip instanceof PhotoClip) {
                        photoClips.add((PhotoClip) clip);
                        allClips.add(clip);
                    } else if (clip instanceof ImageClip) {
                        imageClips.add((ImageClip) clip);
                        allClips.add(clip);
                    } else if (clip instanceof VideoTrimClip) {
                        audioClips.add((VideoTrimClip) clip);
                        allClips.add(clip);
                    }
                }
            }
            // An editing status starts on the last clip of its list, which is the most recently
            // appended one. Preview and photo editing start with nothing selected. When clips is
            // null, or the status is not listed, selectedIndex keeps its default of 0.
            if (fragment.editingType == EditingMode.VIDEO_EDITING) {
                if (fragment.editingStatus == EditingStatus.STATUS_PREVIEW) {
                    fragment.selectedIndex = -1;
                } else if (fragment.editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
                    fragment.selectedIndex = videoClips.size() - 1;
                } else if (fragment.editingStatus == EditingStatus.STATUS_IMAGE) {
                    fragment.selectedIndex = imageClips.size() - 1;
                } else if(fragment.editingStatus == EditingStatus.STATUS_AUDIO) {
                    fragment.selectedIndex = audioClips.size() - 1;
                }
            } else if (fragment.editingType == EditingMode.PHOTO_EDITING) {
                if (fragment.editingStatus == EditingStatus.STATUS_PHOTO_EDITING) {
                    fragment.selectedIndex = -1;
                } else if (fragment.editingStatus == EditingStatus.STATUS_IMAGE) {
                    fragment.selectedIndex = imageClips.size() - 1;
                }
            }
        }
        FNFragmentManager.showFragment(fragment, addBackStack);
    }

    /**
     * With loadingTimeline true, the views are first rebuilt from allClips for the current mode.
     * The setup method for editingStatus then lays out the panel and loads the selection. Status
     * switches, onBack and onCreateView pass true; selection changes and confirm or cancel pass
     * false.
     */
    private void refreshStatus(boolean loadingTimeline) {
        if (loadingTimeline && editingType == EditingMode.VIDEO_EDITING) {
            loadVideoTimeline();
        } else if (loadingTimeline && editingType == EditingMode.PHOTO_EDITING) {
            loadPhotoTimeline();
        }
        switch (editingStatus) {
            case STATUS_PREVIEW:
                setupPreviewStatus();
                break;
            case STATUS_VIDEO_EDITING:
                setupVideoEditingStatus();
                break;
            case STATUS_PHOTO_EDITING:
                setupPhotoEditingStatus();
                break;
            case STATUS_TEXT:
                setupTextStatus();
                break;
            case STATUS_IMAGE:
                setupImageStatus();
                break;
            case STATUS_DRAW_LINE:
                setupDrawLineStatus();
                break;
            case STATUS_AUDIO:
                setupAudioStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Sets every pending field at once, so no value from the previous selection survives, and
     * stores rotate in scaleX and scale in scaleY. The no-selection calls pass scale 1 with zeros
     * or nulls elsewhere, and set the end time to totalDuration where the play bar spans the whole
     * video.
     */
    private void applyEditState(boolean mute, String text, int textColor, Typeface typeface, int lineColor, int lineThickness, int startTime, int endTime, int layer, float positionX, float positionY, float rotate, float scale) {
        muted = mute;
        textContent = text;
        this.textColor = textColor;
        textTypeface = typeface;
        this.lineColor = lineColor;
        this.lineThickness = lineThickness;
        this.startTime = startTime;
        this.endTime = endTime;
        trackPosition = layer;
        posX = positionX;
        posY = positionY;
        scaleX = rotate;
        scaleY = scale;
    }

    /**
     * Maps each resolution key from the manager to its localized label, keeping the order so the
     * chosen index lines up with resolutionIndex. A key other than high, medium or low leaves a
     * null entry, and a null list returns null.
     */
    private String[] getResolutionNames(ArrayList<String> res) {
        String[] names = null;
        if (res != null) {
            names = new String[res.size()];
            for (int i = 0; i < res.size(); i++) {
                String s = res.get(i);
                if (s.equals("high")) {
                    names[i] = getContext().getString(R.string.fn_editing_item_resolution_high);
                } else if (s.equals("medium")) {
                    names[i] = getContext().getString(R.string.fn_editing_item_resolution_medium);
                } else if (s.equals("low")) {
                    names[i] = getContext().getString(R.string.fn_editing_item_resolution_low);
                }
            }
        }
        return names;
    }

    /**
     * Clears both views and releases the player, then re-adds every clip from allClips in order:
     * videos and audio to videoView, and texts, images and drawings to drawView. totalDuration is
     * rebuilt as the sum of trimmed lengths, so clips trimmed to 10000 and 15000 ms give 25000.
     */
    private void loadVideoTimeline() {
        videoView.removeAllViews();
        drawView.removeAllViews();
        videoView.release();
        drawView.clearItems();
        // Reloading from the lists replaces whatever the views showed, so any pending edit no
        // longer applies and modified is cleared here as well.
        modified = false;
        totalDuration = 0;
        for (int i = 0; i < allClips.size(); i++) {
            if (allClips.get(i) instanceof VideoClip) {
                videoView.addVideoClip((VideoClip) allClips.get(i));
                totalDuration += ((VideoClip) allClips.get(i)).getTrimDuration();
            } else if (allClips.get(i) instanceof TextClip) {
                drawView.addText((TextClip) allClips.get(i));
            } else if (allClips.get(i) instanceof ImageClip) {
                drawView.addImage((ImageClip) allClips.get(i));
            } else if (allClips.get(i) instanceof DrawingClip) {
                drawView.addSticker((DrawingClip) allClips.get(i));
            } else if (allClips.get(i) instanceof VideoTrimClip) {
                videoView.addAudioClip((VideoTrimClip) allClips.get(i));
            }
        }
    }

    /**
     * Photo counterpart of loadVideoTimeline. PhotoClip entries go to setPhoto and overlays go to
     * drawView. The player and totalDuration are left alone.
     */
    private void loadPhotoTimeline() {
        photoView.removeAllViews();
        drawView.removeAllViews();
        drawView.clearItems();
        modified = false;
        for (int i = 0; i < allClips.size(); i++) {
            if (allClips.get(i) instanceof PhotoClip) {
                photoView.setPhoto((PhotoClip) allClips.get(i));
            } else if (allClips.get(i) instanceof TextClip) {
                drawView.addText((TextClip) allClips.get(i));
            } else if (allClips.get(i) instanceof ImageClip) {
                drawView.addImage((ImageClip) allClips.get(i));
            } else if (allClips.get(i) instanceof DrawingClip) {
                drawView.addSticker((DrawingClip) allClips.get(i));
            }
        }
    }

    /**
     * Sets up whole-project playback. Only the play controls and the preview function row are
     * shown, the player is paused and trimmed to 0..totalDuration, and no text or image is
     * selected in drawView.
     */
    private void setupPreviewStatus() {
        updateActionBar();
        playPauseImage.setVisibility(View.VISIBLE);
        playBar.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.GONE);
        infoControlLayout.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorderLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.VISIBLE);
        videoEditingLayout.setVisibility(View.GONE);
        photoEditingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);
        videoView.setEditingStatus(editingStatus);
        videoView.pause();
        videoView.setTrimEnd((int) totalDuration);
        videoView.setTrimStart(0);
        drawView.selectImage(-1);
        drawView.selectText(-1);
        // The play bar covers the whole project with its track at 0. setRangeMode(false, true) is
        // the same plain playback setting the no-selection overlay panels use.
        playBar.setDuration(totalDuration);
        playBar.setStartTime(0);
        playBar.setEndTime(totalDuration);
        playBar.setTrackPosition(0);
        playBar.setRangeMode(false, true);
        applyEditState(false, null, 0, null, 0, 0, 0, (int) totalDuration, 0, 0, 0, 0, 1);
        // At position 0 an overlay is shown only if it starts at 0; onSeek updates visibility as
        // the playhead moves. Each call names the item by the clip's index in its own typed list.
        for (int i = 0; i < allClips.size(); i++) {
            if (allClips.get(i) instanceof TextClip) {
                drawView.setTextVisible(allClips.get(i).getStartTime() == 0, textClips.indexOf(allClips.get(i)));
            } else if (allClips.get(i) instanceof ImageClip) {
                drawView.setImageVisible(allClips.get(i).getStartTime() == 0, imageClips.indexOf(allClips.get(i)));
            } else if (allClips.get(i) instanceof DrawingClip) {
                drawView.setStickerVisible(allClips.get(i).getStartTime() == 0, drawLineClips.indexOf(allClips.get(i)));
            }
        }
    }

    /**
     * Edits one source video. The grid lists videoClips, drawView is emptied, and only the
     * selected clip is loaded into videoView, so play and trim act on it alone. This is why
     * leaving the panel goes through refreshStatus(true), which reloads everything.
     */
    private void setupVideoEditingStatus() {
        updateActionBar();
        playPauseImage.setVisibility(View.VISIBLE);
        playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
        rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
        infoControlLayout.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorderLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        videoEditingLayout.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
        photoEditingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);
        gridView.setAdapter(editingFileAdapter);
        videoView.removeAllViews();
        videoView.release();
        drawView.removeAllViews();
        drawView.clearItems();
        // With no selection the play bar gets -1 for duration, start, end and track, and range
        // mode (true, false). setupAudioStatus uses the same empty state.
        if (selectedIndex == -1) {
            selectedVideo = null;
            editingFileAdapter.setSelectedPosition(selectedIndex);
            playBar.setDuration(-1.0f);
            playBar.setStartTime(-1.0f);
            playBar.setEndTime(-1.0f);
            playBar.setTrackPosition(-1.0f);
            playBar.setRangeMode(true, false);
            applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        } else {
            // The range bar covers the clip's original length, with its thumbs at the current trim
            // and its track position at the clip's layer. setMinTimeLimit and setMaxTimeLimit
            // receive 5000 and 30000 ms.
            selectedVideo = videoClips.get(selectedIndex);
            videoView.addVideoClip(selectedVideo);
            videoView.setEditingStatus(editingStatus);
            videoView.setTrimEnd(selectedVideo.getEndTime());
            videoView.setTrimStart(selectedVideo.getStartTime());
            videoView.setMute(selectedVideo.isMute());
            editingFileAdapter.setSelectedPosition(selectedIndex);
            rangeSeekBar.setDuration(selectedVideo.getOriginalDuration());
            rangeSeekBar.setMinTimeLimit(5000.0f);
            rangeSeekBar.setMaxTimeLimit(30000.0f);
            rangeSeekBar.setStartTime(selectedVideo.getStartTime());
            rangeSeekBar.setEndTime(selectedVideo.getEndTime());
            rangeSeekBar.setXPosition(selectedVideo.getLayer());
            rangeSeekBar.setStatus(false);
            // The mute icon follows the clip's saved flag, and the pending muted value starts
            // equal to it, so the first tap of the mute button flips it.
            functionPanel.findFunctionItem(R.id.function_mute).setImgRes(selectedVideo.isMute() ? R.drawable.editing_mute : R.drawable.editing_unmute);
            applyEditState(selectedVideo.isMute(), null, 0, null, 0, 0, selectedVideo.getStartTime(), selectedVideo.getEndTime(), selectedVideo.getLayer(), 0, 0, 0, 1);
        }
    }

    /**
     * Home panel in photo mode. It shows no playback controls, only the photo function row, and
     * clears any text or image selection in drawView. It does not call applyEditState, so the
     * pending fields keep their last values.
     */
    private void setupPhotoEditingStatus() {
        updateActionBar();
        playPauseImage.setVisibility(View.GONE);
        playBar.setVisibility(View.GONE);
        rangeSeekBar.setVisibility(View.GONE);
        infoControlLayout.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorderLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        videoEditingLayout.setVisibility(View.GONE);
        photoEditingLayout.setVisibility(View.VISIBLE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);
        drawView.selectImage(-1);
        drawView.selectText(-1);
    }

    /**
     * Uses the same layout in both modes except for playback. In video mode the player is paused
     * and trimmed to the selected clip's range, or to the whole project when nothing is selected.
     * In photo mode only the selection and the pending state are set.
     */
    private void setupTextStatus() {
        updateActionBar();
        if (editingType == EditingMode.VIDEO_EDITING) {
            playPauseImage.setVisibility(View.VISIBLE);
            playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
            rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            drawLineLayout.setVisibility(View.GONE);
            gridView.setAdapter(clipAdapter);
            if (selectedIndex == -1) {
                selectedTextClip = null;
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setTrimEnd((int) totalDuration);
                videoView.setTrimStart(0);
                drawView.selectText(selectedIndex);
                clipAdapter.setSelectedIndex(selectedIndex);
                playBar.setDuration(totalDuration);
                playBar.setStartTime(0);
                playBar.setEndTime(totalDuration);
                playBar.setTrackPosition(0);
                playBar.setRangeMode(false, true);
                applyEditState(false, null, 0, null, 0, 0, 0, (int) totalDuration, 0, 0, 0, 0, 1);
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(allClips.get(i).getStartTime() == 0, textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(allClips.get(i).getStartTime() == 0, imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(allClips.get(i).getStartTime() == 0, drawLineClips.indexOf(allClips.get(i)));
                    }
                }
            } else {
                // With a text selected, the range bar spans the whole project from 0 to
                // totalDuration so the clip can be placed anywhere in it. Its thumbs start at the
                // clip's times and its track position at the clip's layer.
                selectedTextClip = textClips.get(selectedIndex);
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setTrimEnd(selectedTextClip.getEndTime());
                videoView.setTrimStart(selectedTextClip.getStartTime());
                drawView.selectText(selectedIndex);
                drawView.updateText(selectedTextClip);
                clipAdapter.setSelectedIndex(selectedIndex);
                rangeSeekBar.setDuration(totalDuration);
                rangeSeekBar.setMinTimeLimit(0);
                rangeSeekBar.setMaxTimeLimit(totalDuration);
                rangeSeekBar.setStartTime(selectedTextClip.getStartTime());
                rangeSeekBar.setEndTime(selectedTextClip.getEndTime());
                rangeSeekBar.setXPosition(selectedTextClip.getLayer());
                rangeSeekBar.setStatus(false);
                applyEditState(false, selectedTextClip.getText(), selectedTextClip.getTextColor(), selectedTextClip.getTypeface(), 0, 0, selectedTextClip.getStartTime(), selectedTextClip.getEndTime(), selectedTextClip.getLayer(), selectedTextClip.getPositionX(), selectedTextClip.getPositionY(), selectedTextClip.getRotate(), selectedTextClip.getScale());
                // Both function icons go back to their unpressed images, since the color or
                // typeface button may have left one pressed for an earlier selection.
                functionPanel.findFunctionItem(R.id.function_text_color).setImgRes(R.drawable.editing_function_text_color);
                functionPanel.findFunctionItem(R.id.function_text_typeface).setImgRes(R.drawable.editing_function_text_typeface);
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(allClips.get(i).getStartTime() == 0, textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(allClips.get(i).getStartTime() == 0, imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(allClips.get(i).getStartTime() == 0, drawLineClips.indexOf(allClips.get(i)));
                    }
                }
                // After the overlays that start at 0 are shown, the selected text is forced
                // visible so it can be edited whatever its start time.
                drawView.setTextVisible(true, selectedIndex);
            }
        } else if (editingType == EditingMode.PHOTO_EDITING) {
            playPauseImage.setVisibility(View.GONE);
            playBar.setVisibility(View.GONE);
            rangeSeekBar.setVisibility(View.GONE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            drawLineLayout.setVisibility(View.GONE);
            gridView.setAdapter(clipAdapter);
            if (selectedIndex == -1) {
                selectedTextClip = null;
                drawView.selectText(selectedIndex);
                clipAdapter.setSelectedIndex(selectedIndex);
                applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
            } else {
                // Photo mode has no timeline, yet the clip's start, end and layer still go into
                // the pending fields, so a confirm writes them back unchanged.
                selectedTextClip = textClips.get(selectedIndex);
                drawView.selectText(selectedIndex);
                drawView.updateText(selectedTextClip);
                clipAdapter.setSelectedIndex(selectedIndex);
                applyEditState(false, selectedTextClip.getText(), selectedTextClip.getTextColor(), selectedTextClip.getTypeface(), 0, 0, selectedTextClip.getStartTime(), selectedTextClip.getEndTime(), selectedTextClip.getLayer(), selectedTextClip.getPositionX(), selectedTextClip.getPositionY(), selectedTextClip.getRotate(), selectedTextClip.getScale());
                functionPanel.findFunctionItem(R.id.function_text_color).setImgRes(R.drawable.editing_function_text_color);
                functionPanel.findFunctionItem(R.id.function_text_typeface).setImgRes(R.drawable.editing_function_text_typeface);
            }
        }
    }

    /**
     * Mirrors setupTextStatus for image clips, using trackAdapter and imageClips. The pending
     * state takes position, rotation and scale but no text, color or typeface.
     */
    private void setupImageStatus() {
        updateActionBar();
        if (editingType == EditingMode.VIDEO_EDITING) {
            playPauseImage.setVisibility(View.VISIBLE);
            playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
            rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);
            gridView.setAdapter(trackAdapter);
            if (selectedIndex == -1) {
                selectedImage = null;
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setTrimEnd((int) totalDuration);
                videoView.setTrimStart(0);
                drawView.selectImage(selectedIndex);
                trackAdapter.setSelectedIndex(selectedIndex);
                playBar.setDuration(totalDuration);
                playBar.setStartTime(0);
                playBar.setEndTime(totalDuration);
                playBar.setTrackPosition(0);
                playBar.setRangeMode(false, true);
                applyEditState(false, null, 0, null, 0, 0, 0, (int) totalDuration, 0, 0, 0, 0, 1);
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(allClips.get(i).getStartTime() == 0, textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(allClips.get(i).getStartTime() == 0, imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(allClips.get(i).getStartTime() == 0, drawLineClips.indexOf(allClips.get(i)));
                    }
                }
            } else {
                selectedImage = imageClips.get(selectedIndex);
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setTrimEnd(selectedImage.getEndTime());
                videoView.setTrimStart(selectedImage.getStartTime());
                drawView.selectImage(selectedIndex);
                drawView.updateImage(selectedImage);
                trackAdapter.setSelectedIndex(selectedIndex);
                rangeSeekBar.setDuration(totalDuration);
                rangeSeekBar.setMinTimeLimit(0);
                rangeSeekBar.setMaxTimeLimit(totalDuration);
                rangeSeekBar.setStartTime(selectedImage.getStartTime());
                rangeSeekBar.setEndTime(selectedImage.getEndTime());
                rangeSeekBar.setXPosition(selectedImage.getLayer());
                rangeSeekBar.setStatus(false);
                applyEditState(false, null, 0, null, 0, 0, selectedImage.getStartTime(), selectedImage.getEndTime(), selectedImage.getLayer(), selectedImage.getPositionX(), selectedImage.getPositionY(), selectedImage.getRotate(), selectedImage.getScale());
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(allClips.get(i).getStartTime() == 0, textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(allClips.get(i).getStartTime() == 0, imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(allClips.get(i).getStartTime() == 0, drawLineClips.indexOf(allClips.get(i)));
                    }
                }
                // The selected image is forced visible after the loop, whatever its time range, so
                // it can be moved and scaled.
                drawView.setImageVisible(true, selectedIndex);
            }
        } else if (editingType == EditingMode.PHOTO_EDITING) {
            playPauseImage.setVisibility(View.GONE);
            playBar.setVisibility(View.GONE);
            rangeSeekBar.setVisibility(View.GONE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);
            gridView.setAdapter(trackAdapter);
            if (selectedIndex == -1) {
                selectedImage = null;
                drawView.selectImage(selectedIndex);
                trackAdapter.setSelectedIndex(selectedIndex);
                applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
            } else {
                selectedImage = imageClips.get(selectedIndex);
                drawView.selectImage(selectedIndex);
                drawView.updateImage(selectedImage);
                trackAdapter.setSelectedIndex(selectedIndex);
                applyEditState(false, null, 0, null, 0, 0, selectedImage.getStartTime(), selectedImage.getEndTime(), selectedImage.getLayer(), selectedImage.getPositionX(), selectedImage.getPositionY(), selectedImage.getRotate(), selectedImage.getScale());
            }
        }
    }

    /**
     * Mirrors the text and image panels for drawings, using mediaAdapter and drawLineClips. No
     * drawing is selected in drawView, so both the text and image selections are cleared instead.
     * The pending state carries line color and thickness, with rotation and scale set to 0.
     */
    private void setupDrawLineStatus() {
        updateActionBar();
        if (editingType == EditingMode.VIDEO_EDITING) {
            playPauseImage.setVisibility(View.VISIBLE);
            playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
            rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);
            gridView.setAdapter(mediaAdapter);
            if (selectedIndex == -1) {
                selectedDrawLine = null;
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setTrimEnd((int) totalDuration);
                videoView.setTrimStart(0);
                drawView.selectImage(selectedIndex);
                drawView.selectText(selectedIndex);
                mediaAdapter.setSelectedIndex(selectedIndex);
                playBar.setDuration(totalDuration);
                playBar.setStartTime(0);
                playBar.setEndTime(totalDuration);
                playBar.setTrackPosition(0);
                playBar.setRangeMode(false, true);
                applyEditState(false, null, 0, null, 0, 0, 0, (int) totalDuration, 0, 0, 0, 0, 1);
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(allClips.get(i).getStartTime() == 0, textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(allClips.get(i).getStartTime() == 0, imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(allClips.get(i).getStartTime() == 0, drawLineClips.indexOf(allClips.get(i)));
                    }
                }
            } else {
                selectedDrawLine = drawLineClips.get(selectedIndex);
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setTrimEnd(selectedDrawLine.getEndTime());
                videoView.setTrimStart(selectedDrawLine.getStartTime());
                drawView.selectImage(-1);
                drawView.selectText(-1);
                mediaAdapter.setSelectedIndex(selectedIndex);
                rangeSeekBar.setDuration(totalDuration);
                rangeSeekBar.setMinTimeLimit(0);
                rangeSeekBar.setMaxTimeLimit(totalDuration);
                rangeSeekBar.setStartTime(selectedDrawLine.getStartTime());
                rangeSeekBar.setEndTime(selectedDrawLine.getEndTime());
                rangeSeekBar.setXPosition(selectedDrawLine.getLayer());
                rangeSeekBar.setStatus(false);
                applyEditState(false, null, 0, null, selectedDrawLine.getDrawLineColor(), selectedDrawLine.getDrawLineThickness(), selectedDrawLine.getStartTime(), selectedDrawLine.getEndTime(), selectedDrawLine.getLayer(), selectedDrawLine.getPositionX(), selectedDrawLine.getPositionY(), 0, 0);
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(allClips.get(i).getStartTime() == 0, textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(allClips.get(i).getStartTime() == 0, imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(allClips.get(i).getStartTime() == 0, drawLineClips.indexOf(allClips.get(i)));
                    }
                }
                // The selected drawing is forced visible after the loop so it stays on screen
                // while its range is edited.
                drawView.setStickerVisible(true, selectedIndex);
            }
        } else if (editingType == EditingMode.PHOTO_EDITING) {
            playPauseImage.setVisibility(View.GONE);
            playBar.setVisibility(View.GONE);
            rangeSeekBar.setVisibility(View.GONE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);
            gridView.setAdapter(mediaAdapter);
            if (selectedIndex == -1) {
                selectedDrawLine = null;
                drawView.selectImage(selectedIndex);
                drawView.selectText(selectedIndex);
                mediaAdapter.setSelectedIndex(selectedIndex);
                applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
            } else {
                selectedDrawLine = drawLineClips.get(selectedIndex);
                drawView.selectImage(-1);
                drawView.selectText(-1);
                mediaAdapter.setSelectedIndex(selectedIndex);
                applyEditState(false, null, 0, null, selectedDrawLine.getDrawLineColor(), selectedDrawLine.getDrawLineThickness(), selectedDrawLine.getStartTime(), selectedDrawLine.getEndTime(), selectedDrawLine.getLayer(), selectedDrawLine.getPositionX(), selectedDrawLine.getPositionY(), 0, 0);
            }
        }
    }

    /**
     * Edits one audio clip on its own. drawView is emptied, videoView is released and given only
     * the selected audio, and the range bar spans the clip's original length, from 0 up to that
     * length.
     */
    private void setupAudioStatus() {
        updateActionBar();
        playPauseImage.setVisibility(View.VISIBLE);
        playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
        rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
        infoControlLayout.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorderLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        videoEditingLayout.setVisibility(View.GONE);
        photoEditingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);
        gridView.setAdapter(fileAdapter);
        videoView.removeAllViews();
        videoView.release();
        drawView.removeAllViews();
        drawView.clearItems();
        if (selectedIndex == -1) {
            selectedAudio = null;
            fileAdapter.setSelectedIndex(selectedIndex);
            playBar.setDuration(-1.0f);
            playBar.setStartTime(-1.0f);
            playBar.setEndTime(-1.0f);
            playBar.setTrackPosition(-1.0f);
            playBar.setRangeMode(true, false);
            applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        } else {
            selectedAudio = audioClips.get(selectedIndex);
            videoView.addAudioClip(selectedAudio);
            videoView.setEditingStatus(editingStatus);
            videoView.setTrimEnd(selectedAudio.getEndTime());
            videoView.setTrimStart(selectedAudio.getStartTime());
            fileAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setDuration(selectedAudio.getOriginalDuration());
            rangeSeekBar.setMinTimeLimit(0.0f);
            rangeSeekBar.setMaxTimeLimit(selectedAudio.getOriginalDuration());
            rangeSeekBar.setStartTime(selectedAudio.getStartTime());
            rangeSeekBar.setEndTime(selectedAudio.getEndTime());
            rangeSeekBar.setXPosition(selectedAudio.getLayer());
            rangeSeekBar.setStatus(false);
            applyEditState(false, null, 0, null, 0, 0, selectedAudio.getStartTime(), selectedAudio.getEndTime(), selectedAudio.getLayer(), 0, 0, 0, 1);
        }
    }

    /**
     * Gives each status its own title. The cancel and confirm icons and labels are passed only
     * while modified is true. Preview always passes save, and photo editing passes save until
     * something is modified.
     */
    private void updateActionBar() {
        switch (editingStatus) {
            case STATUS_PREVIEW:
                setupActionBar(getString(R.string.fn_action_bar_preview_title), R.drawable.editing_btn_actionbar_back, 0, R.drawable.editing_btn_actionbar_save, null, getString(R.string.fn_action_bar_save));
                break;
            case STATUS_VIDEO_EDITING:
                setupActionBar(getString(R.string.fn_action_bar_video_editing_title), R.drawable.editing_btn_actionbar_back, modified ? R.drawable.editing_btn_actionbar_cancel : 0, modified ? R.drawable.editing_btn_actionbar_determine : 0, modified ? getString(R.string.fn_action_bar_cancel) : null, modified ? getString(R.string.fn_action_bar_success) : null);
                break;
            case STATUS_PHOTO_EDITING:
                setupActionBar(getString(R.string.fn_action_bar_photo_editing_title), R.drawable.editing_btn_actionbar_back, modified ? R.drawable.editing_btn_actionbar_cancel : 0, modified ? R.drawable.editing_btn_actionbar_determine : R.drawable.editing_btn_actionbar_save, modified ? getString(R.string.fn_action_bar_cancel) : null, modified ? getString(R.string.fn_action_bar_success) : getString(R.string.fn_action_bar_save));
                break;
            case STATUS_TEXT:
                setupActionBar(getString(R.string.fn_action_bar_text_title), R.drawable.editing_btn_actionbar_back, modified ? R.drawable.editing_btn_actionbar_cancel : 0, modified ? R.drawable.editing_btn_actionbar_determine : 0, modified ? getString(R.string.fn_action_bar_cancel) : null, modified ? getString(R.string.fn_action_bar_success) : null);
                break;
            case STATUS_IMAGE:
                setupActionBar(getString(R.string.fn_action_bar_image_title), R.drawable.editing_btn_actionbar_back, modified ? R.drawable.editing_btn_actionbar_cancel : 0, modified ? R.drawable.editing_btn_actionbar_determine : 0, modified ? getString(R.string.fn_action_bar_cancel) : null, modified ? getString(R.string.fn_action_bar_success) : null);
                break;
            case STATUS_DRAW_LINE:
                setupActionBar(getString(R.string.fn_action_bar_draw_line_title), R.drawable.editing_btn_actionbar_back, modified ? R.drawable.editing_btn_actionbar_cancel : 0, modified ? R.drawable.editing_btn_actionbar_determine : 0, modified ? getString(R.string.fn_action_bar_cancel) : null, modified ? getString(R.string.fn_action_bar_success) : null);
                break;
            case STATUS_AUDIO:
                setupActionBar(getString(R.string.fn_action_bar_music_title), R.drawable.editing_btn_actionbar_back, modified ? R.drawable.editing_btn_actionbar_cancel : 0, modified ? R.drawable.editing_btn_actionbar_determine : 0, modified ? getString(R.string.fn_action_bar_cancel) : null, modified ? getString(R.string.fn_action_bar_success) : null);
                break;
            default:
                break;
        }
    }

    // Drops overlays that start after the total trimmed video length and clamps the ones that end after it.
    private void removeOutOfRangeClips() {
        // The length is recomputed from videoClips because a trim or a delete has just changed it.
        // With durationMs 20000, a text from 25000 to 30000 is removed; one from 15000 to 25000
        // keeps its start, ends at 20000 and moves to layer 0; one ending by 20000 is untouched.
        int durationMs = 0;
        for (int i = 0; i < videoClips.size(); i++) {
            durationMs += videoClips.get(i).getTrimDuration();
        }
        // Only text, image and drawing clips are checked. Video and audio clips pass through
        // unchanged.
        for (int j = 0; j < allClips.size(); j++) {
            if (allClips.get(j) instanceof TextClip) {
                if (allClips.get(j).getStartTime() > durationMs) {
                    textClips.remove(allClips.get(j));
                    allClips.remove(allClips.get(j));
                    // remove shifts every later element left by one, so j steps back to examine
                    // the element that moved into slot j; otherwise that element would be skipped.
                    j--;
                } else if (allClips.get(j).getEndTime() > durationMs) {
                    allClips.get(j).setLayer(0);
                    allClips.get(j).setEndTime(durationMs);
                }
            } else if (allClips.get(j) instanceof ImageClip) {
                if (allClips.get(j).getStartTime() > durationMs) {
                    imageClips.remove(allClips.get(j));
                    allClips.remove(allClips.get(j));
                    j--;
                } else if (allClips.get(j).getEndTime() > durationMs) {
                    allClips.get(j).setLayer(0);
                    allClips.get(j).setEndTime(durationMs);
                }
            } else if (allClips.get(j) instanceof DrawingClip) {
                if (allClips.get(j).getStartTime() > durationMs) {
                    drawLineClips.remove(allClips.get(j));
                    allClips.remove(allClips.get(j));
                    j--;
                } else if (allClips.get(j).getEndTime() > durationMs) {
                    allClips.get(j).setLayer(0);
                    allClips.get(j).setEndTime(durationMs);
                }
            }
        }
    }

    /**
     * Lists the manager's supported resolutions with resolutionIndex preselected. Picking an entry
     * only stores its index, and OK starts the export with it.
     */
    private void showSaveDialog() {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(getString(R.string.fn_dialog_save_title));
        dialog.setCancelableState(false);
        dialog.setSingleChoiceItems(getResolutionNames(editingManager.getResolutionSupportList()), resolutionIndex, new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) {
                resolutionIndex = which;
            }
        }, false);
        dialog.setPositiveAction(getString(R.string.fn_dialog_save_btn_ok), new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) {
                // startEditing runs on a new thread so it does not block the main thread. Start,
                // progress, cancel and completion come back through editingCallback and uiHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        outputPath = editingManager.startEditing(editingType, allClips, resolutionIndex, MyApplication.editingPath, MyApplication.designWidth, MyApplication.designHeight);
                    }
                }).start();
            }
        }, true);
        dialog.setNegativeAction(getString(R.string.fn_dialog_save_btn_cancel), null, true);
        dialog.show();
    }

    /**
     * Opened by uiHandler when an export completes. Share wraps outputPath in a FileInfo and hands
     * it to FileManager; the other button has no listener.
     */
    private void showShareDialog() {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(getString(R.string.fn_dialog_share_title));
        dialog.setMessageLeft(getString(R.string.fn_dialog_share_message));
        dialog.setCancelableState(false);
        dialog.setPositiveAction(getString(R.string.fn_dialog_share_btn_share), new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) {
                FileInfo fileInfo = new FileInfo(new File(outputPath));
                FileManager.getInstance().share(getActivity(), fileInfo);
            }
        }, true);
        dialog.setNegativeAction(getString(R.string.fn_dialog_share_btn_ok), null, true);
        dialog.show();
    }

    /**
     * Confirming empties all seven static lists before opening the folder screen, so the next
     * showEditing starts from an empty project instead of appending to this one.
     */
    private void showGiveUpDialog() {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(getString(R.string.fn_dialog_give_up_operation_title));
        dialog.setMessageLeft(getString(R.string.fn_dialog_give_up_operation_message));
        dialog.setCancelableState(false);
        dialog.setPositiveAction(getString(R.string.fn_dialog_give_up_operation_btn_ok), new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) {
                videoClips.clear();
                photoClips.clear();
                textClips.clear();
                imageClips.clear();
                drawLineClips.clear();
                audioClips.clear();
                allClips.clear();
                FolderFragment2.launchFolder(EditingFragment.this.getContext(), false, true);
            }
        }, true);
        dialog.setNegativeAction(getString(R.string.fn_dialog_give_up_operation_btn_cancel), null, true);
        dialog.show();
    }

    /**
     * Shown instead of deleting when only one video clip is left, since the video panel's delete
     * handler refuses to remove the last one.
     */
    private void showDeleteWarningDialog() {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitle(R.string.fn_dialog_delete_video_warning_title);
        dialog.setMessage(R.string.fn_dialog_delete_video_warning_message);
        dialog.setNeutralAction(getString(R.string.fn_dialog_delete_video_warning_btn_ok), null, true);
        dialog.show();
    }

    /**
     * Both buttons put the tool icons back to paint, hide the mask and call startLine on the
     * selected drawing. Only Clear calls stopLine first.
     */
    private void showClearDrawLineDialog() {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(getString(R.string.fn_dialog_draw_line_clear_title));
        dialog.setMessageLeft(getString(R.string.fn_dialog_draw_line_clear_message));
        dialog.setPositiveAction(getString(R.string.fn_dialog_draw_line_clear_btn_clear), new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) {
                selectedDrawLine.stopLine();
                functionPanel.findFunctionItem(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint_pressed);
                functionPanel.findFunctionItem(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
                functionPanel.findFunctionItem(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
                maskView.setVisibility(View.GONE);
                selectedDrawLine.startLine();
            }
        }, true);
        dialog.setNegativeAction(getString(R.string.fn_dialog_draw_line_clear_btn_cancel), new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) {
                functionPanel.findFunctionItem(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint_pressed);
                functionPanel.findFunctionItem(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
                functionPanel.findFunctionItem(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
                maskView.setVisibility(View.GONE);
                selectedDrawLine.startLine();
            }
        }, true);
        dialog.show();
    }

    /**
     * Creates the export manager and the five grid adapters once per fragment. The adapters
     * receive the static lists themselves, and three also receive editingType, which showEditing
     * set before the fragment was shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views in the inflated layout are scaled against a 1080 by 1920 design size.
        screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

        editingManager = new FNEditingManager();
        editingManager.setOnEditingProcessListener(editingCallback);
        editingFileAdapter = new EditingFileListAdapter(getActivity(), videoClips);
        clipAdapter = new ClipListAdapter(getActivity(), textClips, editingType);
        trackAdapter = new TrackListAdapter(getActivity(), imageClips, editingType);
        mediaAdapter = new MediaListAdapter(getActivity(), drawLineClips, editingType);
        fileAdapter = new FileListAdapter(getActivity(), audioClips);
    }

    /**
     * Inflates and scales the layout, looks up every view through FNFunction, sets up the grid and
     * the typeface picker, and wires all listeners. Only then does it call refreshStatus(true),
     * because the setup methods use all of these views and adapters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_editing, container, false);
        screenScaler.scaleView(contentView);

        exportProgressView = (FNCircleProgress) contentView.findViewById(R.id.edit_fragment_progress);

        videoView = (FNVideoView) contentView.findViewById(R.id.edit_fragment_fnvv);
        photoView = (FNPhotoView) contentView.findViewById(R.id.edit_fragment_fnpv);
        drawView = (FNDrawView) contentView.findViewById(R.id.edit_fragment_draw_view);

        functionPanel = FNFunction.getInstance(contentView);
        functionLayout = functionPanel.getFunctionLl();
        playerControlLayout = functionPanel.getFunctionInformationPlayerControlLl();
        infoControlLayout = functionPanel.getFunctionInformationControlLl();
        playPauseImage = functionPanel.getFunctionInformationImgPlayPause();
        playBar = functionPanel.getFunctionInformationPlayBar();
        rangeSeekBar = functionPanel.getFunctionInformationRangeSeekBar();
        gridView = functionPanel.getFunctionInformationGridview();
        thicknessPreview = functionPanel.getFunctionInformationThicknessPreview();
        thicknessSeekBar = functionPanel.getFunctionInformationThickness();
        colorBarBorderLayout = functionPanel.getFunctionInformationColorBarBorderLl();
        colorBarPreview = functionPanel.getFunctionInformationColorBarPreview();
        colorBar = functionPanel.getFunctionInformationColorBar();
        typefacePicker = functionPanel.getFunctionInformationTypefacePicker();
        maskView = functionPanel.getFunctionInformationMask();

        controlLayout = functionPanel.getFunctionControlLl();
        previewLayout = functionPanel.getFunctionControlHsPreviewLl();
        videoEditingLayout = functionPanel.getFunctionControlHsVideoEditingLl();
        photoEditingLayout = functionPanel.getFunctionControlHsPhotoEditingLl();
        textLayout = functionPanel.getFunctionControlHsTextLl();
        drawLineLayout = functionPanel.getFunctionControlHsDrawLineLl();
        // The grid shows five columns in landscape and four in portrait.
        gridView.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 4);
        // The picker shows fontNames and starts at value 0; pickerListener looks up the matching
        // typeface when the value changes.
        typefacePicker.setMinValue(0);
        typefacePicker.setMaxValue(fontNames.length - 1);
        typefacePicker.setItemTextSize(50);
        typefacePicker.setItemTextColor(Color.YELLOW);
        typefacePicker.setSelectedValue(0);
        typefacePicker.setDisplayedValues(fontNames);

        videoView.setOnVideoViewListener(videoViewListener);
        photoView.setOnPhotoViewListener(photoViewListener);
        drawView.setOnDrawViewListener(drawViewListener);
        playPauseImage.setOnClickListener(clickListener);
        playBar.setOnRangeSeekBarListener(rangeSeekBarListener);
        rangeSeekBar.setOnHorizontalRangeSeekBarListener(horizontalRangeListener);
        thicknessSeekBar.setOnSeekBarChangeListener(thicknessListener);
        colorBar.setOnColorChangeListener(colorBarListener);
        typefacePicker.setOnValueChangedListener(pickerListener);
        editingFileAdapter.setListener(editingFileListener);
        clipAdapter.setListener(clipListener);
        trackAdapter.setListener(trackListener);
        mediaAdapter.setListener(mediaListener);
        fileAdapter.setListener(fileListener);
        functionPanel.setOnClickListener(clickListener);

        refreshStatus(true);

        return contentView;
    }

    /**
     * Detaches the adapter from the grid before the view hierarchy is torn down, while the grid
     * still exists.
     */
    @Override
    public void onDestroyView() {
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * Pauses playback when the fragment pauses, if the view has been created.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * Keeps the play button image and the range bar's status in step with the player. Play, pause
     * and stop pass true to setStatus, while finish and resume pass false. Every callback except
     * onPlay sets the play image.
     */
    private FNVideoView.VideoViewListener videoViewListener = new FNVideoView.VideoViewListener() {
        @Override
        public void onPlay() {
            playPauseImage.setImageResource(R.drawable.editing_pause);
            rangeSeekBar.setStatus(true);
        }

        // Moves the play bar when nothing is selected, otherwise the range bar's track. In the
        // overlay panels each overlay is shown only while start <= time <= end, so a clip from
        // 2000 to 5000 ms is visible at 2000 and at 5000 but not at 5001.
        @Override
        public void onSeek(int time) {
            if (selectedIndex == -1) {
                playBar.setCurrentTime(time);
            } else {
                rangeSeekBar.setTrackTime(time);
            }
            // drawView is emptied in the video and audio panels, so no visibility is set there.
            if (editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(time >= allClips.get(i).getStartTime() && time <= allClips.get(i).getEndTime(), textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(time >= allClips.get(i).getStartTime() && time <= allClips.get(i).getEndTime(), imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(time >= allClips.get(i).getStartTime() && time <= allClips.get(i).getEndTime(), drawLineClips.indexOf(allClips.get(i)));
                    }
                }
                // After the range check, the clip selected in the current panel is forced visible
                // so it stays editable at any playhead time.
                if (editingStatus == EditingStatus.STATUS_TEXT && selectedIndex != -1) {
                    drawView.setTextVisible(true, selectedIndex);
                } else if (editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex != -1) {
                    drawView.setImageVisible(true, selectedIndex);
                } else if (editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex != -1) {
                    drawView.setStickerVisible(true, selectedIndex);
                }
            }
        }

        // Runs when the video area reports a new size, in video mode and outside the video and
        // audio panels. It resizes drawView to match, then rescales every overlay by width /
        // designWidth and adds it again.
        @Override
        public void onProgress(int width, int height) {
            if (editingType == EditingMode.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                Logger.debug("EditingFragment", "onVideoLayoutChange width : " + String.valueOf(width));
                Logger.debug("EditingFragment", "onVideoLayoutChange height : " + String.valueOf(height));
                ViewGroup.LayoutParams layoutParams = drawView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                drawView.setLayoutParams(layoutParams);
                drawView.removeAllViews();
                drawView.clearItems();
                // With designWidth 1080 and a new width of 720 the ratio is about 0.6667, so a
                // text size of 60 becomes 40 and an x of 300 becomes 200. The int casts drop any
                // fraction.
                float ratio = (float) width / MyApplication.designWidth;
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof ImageClip) {
                        ImageClip clip = (ImageClip) allClips.get(i);
                        clip.setWidth((int) (clip.getWidth() * ratio));
                        clip.setHeight((int) (clip.getHeight() * ratio));
                        clip.setPositionX(clip.getPositionX() * ratio);
                        clip.setPositionY(clip.getPositionY() * ratio);
                        drawView.addImage(clip);
                    } else if (allClips.get(i) instanceof TextClip) {
                        TextClip clip = (TextClip) allClips.get(i);
                        clip.setTextSize((int) (clip.getTextSize() * ratio));
                        clip.setPositionX(clip.getPositionX() * ratio);
                        clip.setPositionY(clip.getPositionY() * ratio);
                        drawView.addText(clip);
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        DrawingClip clip = (DrawingClip) allClips.get(i);
                        // Drawings have their size scaled but keep their position.
                        clip.setWidth((int) (clip.getWidth() * ratio));
                        clip.setHeight((int) (clip.getHeight() * ratio));
                        drawView.addSticker(clip);
                    }
                }
                // The design size is updated only after scaling, so the next call scales relative
                // to this size; updating it first would make the ratio 1. startEditing and new
                // drawings also receive this size.
                MyApplication.designWidth = width;
                MyApplication.designHeight = height;
                // refreshStatus(false) reapplies the selection, pending state and visibility to
                // the items just added again.
                refreshStatus(false);
            }
        }

        @Override
        public void onPause() {
            playPauseImage.setImageResource(R.drawable.editing_play);
            rangeSeekBar.setStatus(true);
        }

        @Override
        public void onStop() {
            playPauseImage.setImageResource(R.drawable.editing_play);
            rangeSeekBar.setStatus(true);
        }

        @Override
        public void onFinish() {
            playPauseImage.setImageResource(R.drawable.editing_play);
            rangeSeekBar.setStatus(false);
        }

        @Override
        public void onResume() {
            playPauseImage.setImageResource(R.drawable.editing_play);
            rangeSeekBar.setStatus(false);
        }
    };

    /**
     * Photo-mode counterpart of onProgress. It resizes drawView the same way, scales overlays by
     * width / designWidth, and then stores the new design size.
     */
    private FNPhotoView.SizeListener photoViewListener = new FNPhotoView.SizeListener() {
        @Override
        public void onSizeChanged(int width, int height) {
            if (editingType == EditingMode.PHOTO_EDITING) {
                Logger.debug("EditingFragment", "onPhotoLayoutChange width : " + String.valueOf(width));
                Logger.debug("EditingFragment", "onPhotoLayoutChange height : " + String.valueOf(height));
                ViewGroup.LayoutParams layoutParams = drawView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                drawView.setLayoutParams(layoutParams);
                drawView.removeAllViews();
                drawView.clearItems();
                float ratio = (float) width / MyApplication.designWidth;
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof ImageClip) {
                        ImageClip clip = (ImageClip) allClips.get(i);
                        clip.setWidth((int) (clip.getWidth() * ratio));
                        clip.setHeight((int) (clip.getHeight() * ratio));
                        clip.setPositionX(clip.getPositionX() * ratio);
                        clip.setPositionY(clip.getPositionY() * ratio);
                        drawView.addImage(clip);
                    } else if (allClips.get(i) instanceof TextClip) {
                        TextClip clip = (TextClip) allClips.get(i);
                        clip.setTextSize((int) (clip.getTextSize() * ratio));
                        clip.setPositionX(clip.getPositionX() * ratio);
                        clip.setPositionY(clip.getPositionY() * ratio);
                        drawView.addText(clip);
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        DrawingClip clip = (DrawingClip) allClips.get(i);
                        clip.setWidth((int) (clip.getWidth() * ratio));
                        clip.setHeight((int) (clip.getHeight() * ratio));
                        drawView.addSticker(clip);
                    }
                }
                MyApplication.designWidth = width;
                MyApplication.designHeight = height;
                refreshStatus(false);
            }
        }
    };

    /**
     * Receives the edits a user makes by touch in drawView. Moving, rotating and scaling change
     * only the pending fields and set modified, so they reach the clip on confirm.
     */
    private FNDrawView.OnDrawViewListener drawViewListener = new FNDrawView.OnDrawViewListener() {
        // Opens the change-text dialog with the pending text. It does so for any panel and ignores
        // index.
        @Override
        public void onItemSelected(int index) {
            showTextInputDialog(textContent, false);
        }

        // Removes the selected clip of the current panel, not the item at index, from its typed
        // list and from allClips. It then clears the selection and the pending edit, and refreshes
        // the panel.
        @Override
        public void onItemRemoved(int index) {
            switch (editingStatus) {
                case STATUS_TEXT:
                    modified = false;
                    selectedIndex = -1;
                    textClips.remove(selectedTextClip);
                    allClips.remove(selectedTextClip);
                    refreshStatus(false);
                    break;
                case STATUS_IMAGE:
                    modified = false;
                    selectedIndex = -1;
                    imageClips.remove(selectedImage);
                    allClips.remove(selectedImage);
                    refreshStatus(false);
                    break;
                case STATUS_DRAW_LINE:
                    modified = false;
                    selectedIndex = -1;
                    drawLineClips.remove(selectedDrawLine);
                    allClips.remove(selectedDrawLine);
                    refreshStatus(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPositionChanged(float x, float y) {
            posX = x;
            posY = y;
            modified = true;
            updateActionBar();
        }

        @Override
        public void onRotationChanged(float rotation) {
            scaleX = rotation;
            modified = true;
            updateActionBar();
        }

        @Override
        public void onScaleChanged(float scale) {
            scaleY = scale;
            modified = true;
            updateActionBar();
        }
    };

    /**
     * Listener for the play bar. Index 0 is the start thumb, 1 is the end thumb, and any other
     * index is a playhead seek. Each case pauses the player first.
     */
    private FNRangeSeekBarListener rangeSeekBarListener = new FNRangeSeekBarListener() {
        @Override
        public void onTouchEnd() {
        }

        @Override
        public void onProgressChanged(FNRangeSeekBar fnRangeSeekBar, int index, float value) {
            // value is a percentage of the bar's duration: 50 on a 20000 ms bar is 10000 ms.
            // TimeUtil.divide then converts it to seconds, with a third argument of 1, before it
            // is multiplied back to milliseconds.
            float seekTime = TimeUtil.divide(value / 100.0f * playBar.getDuration(), 1000.0f, 1) * 1000.0f;
            Logger.debug("EditingFragment", "seekTime : " + String.valueOf(TimeUtil.divide(value / 100.0f * playBar.getDuration(), 1000.0f, 1)));
            Logger.debug("EditingFragment", "seekTime : " + String.valueOf(seekTime));
            switch (index) {
                case 0:
                    startTime = (int) seekTime;
                    modified = true;
                    updateActionBar();
                    videoView.pause();
                    videoView.setTrimStart(startTime);
                    // An overlay is shown when seekTime falls in its range. The clip selected in
                    // the current panel is always shown.
                    if (editingType == EditingMode.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                        for (int i = 0; i < allClips.size(); i++) {
                            if (allClips.get(i) instanceof TextClip) {
                                drawView.setTextVisible(
                                        seekTime >= allClips.get(i).getStartTime() && seekTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textClips.indexOf(allClips.get(i))
                                        , textClips.indexOf(allClips.get(i)));
                            } else if (allClips.get(i) instanceof ImageClip) {
                                drawView.setImageVisible(
                                        seekTime >= allClips.get(i).getStartTime() && seekTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageClips.indexOf(allClips.get(i))
                                        , imageClips.indexOf(allClips.get(i)));
                            } else if (allClips.get(i) instanceof DrawingClip) {
                                drawView.setStickerVisible(
                                        seekTime >= allClips.get(i).getStartTime() && seekTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineClips.indexOf(allClips.get(i))
                                        , drawLineClips.indexOf(allClips.get(i)));
                            }
                        }
                    }
                    // The play bar's track position follows the thumb that just moved.
                    playBar.setTrackPosition(startTime);
                    break;
                case 1:
                    endTime = (int) seekTime;
                    modified = true;
                    updateActionBar();
                    videoView.pause();
                    videoView.setTrimEnd(endTime);
                    if (editingType == EditingMode.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                        for (int i = 0; i < allClips.size(); i++) {
                            if (allClips.get(i) instanceof TextClip) {
                                drawView.setTextVisible(
                                        seekTime >= allClips.get(i).getStartTime() && seekTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textClips.indexOf(allClips.get(i))
                                        , textClips.indexOf(allClips.get(i)));
                            } else if (allClips.get(i) instanceof ImageClip) {
                                drawView.setImageVisible(
                                        seekTime >= allClips.get(i).getStartTime() && seekTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageClips.indexOf(allClips.get(i))
                                        , imageClips.indexOf(allClips.get(i)));
                            } else if (allClips.get(i) instanceof DrawingClip) {
                                drawView.setStickerVisible(
                                        seekTime >= allClips.get(i).getStartTime() && seekTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineClips.indexOf(allClips.get(i))
                                        , drawLineClips.indexOf(allClips.get(i)));
                            }
                        }
                    }
                    playBar.setTrackPosition(endTime);
                    break;
                // A plain seek moves the player only. It changes no pending field and does not set
                // modified.
                default:
                    videoView.pause();
                    videoView.seekTo((int) seekTime);
                    if (editingType == EditingMode.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                        for (int i = 0; i < allClips.size(); i++) {
                            if (allClips.get(i) instanceof TextClip) {
                                drawView.setTextVisible(
                                        seekTime >= allClips.get(i).getStartTime() && seekTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textClips.indexOf(allClips.get(i))
                                        , textClips.indexOf(allClips.get(i)));
                            } else if (allClips.get(i) instanceof ImageClip) {
                                drawView.setImageVisible(
                                        seekTime >= allClips.get(i).getStartTime() && seekTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageClips.indexOf(allClips.get(i))
                                        , imageClips.indexOf(allClips.get(i)));
                            } else if (allClips.get(i) instanceof DrawingClip) {
                                drawView.setStickerVisible(
                                        seekTime >= allClips.get(i).getStartTime() && seekTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineClips.indexOf(allClips.get(i))
                                        , drawLineClips.indexOf(allClips.get(i)));
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Listener for the range bar shown when a clip is selected. Each time change updates the
     * pending start or end, sets modified and pauses the player. In the video-mode overlay panels
     * it also redoes overlay visibility at the new time.
     */
    private RangeSeekBarListener horizontalRangeListener = new RangeSeekBarListener() {
        @Override
        public void onStartTimeChanged(HorizontalRangeSeekBar horizontalRangeSeekBar, float value) {
            // The value goes through TimeUtil.divide(value * 1000, 1000, 1) and is truncated to
            // int to become the pending start.
            startTime = (int) TimeUtil.divide(value * 1000.0f, 1000.0f, 1);
            modified = true;
            updateActionBar();
            videoView.pause();
            videoView.setTrimStart(startTime);
            if (editingType == EditingMode.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(startTime >= allClips.get(i).getStartTime() && startTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textClips.indexOf(allClips.get(i)), textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(startTime >= allClips.get(i).getStartTime() && startTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageClips.indexOf(allClips.get(i)), imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(startTime >= allClips.get(i).getStartTime() && startTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineClips.indexOf(allClips.get(i)), drawLineClips.indexOf(allClips.get(i)));
                    }
                }
            }
        }

        // Supplies one TimeItem per lattice cell, labelled with its time rounded to whole seconds:
        // with latticePerSecond 1000, cell 7 is labelled 7. Every setSourceThumb call is posted to
        // the main thread.
        @Override
        public void onThumbnailsRequested(final HorizontalRangeSeekBar seekBar, final int totalLatticeCount, final int latticePerSecond) {
            Logger.debug("EditingFragment", "totalLatticeCount : " + String.valueOf(totalLatticeCount));
            Logger.debug("EditingFragment", "latticePerSecond : " + String.valueOf(latticePerSecond));
            // Audio cells get a label but no image. The null check looks at the first audio clip.
            if(editingStatus == EditingStatus.STATUS_AUDIO) {
                VideoTrimClip clip = audioClips.get(0);
                if(clip != null) {
                    for(int i = 0; i < totalLatticeCount; i++) {
                        final TimeItem item = new TimeItem(null, String.valueOf(Math.round(i * latticePerSecond / 1000.0f)));
                        MyApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                seekBar.setSourceThumb(item);
                            }
                        });
                    }
                }
            } else {
                // Frames are taken from the first video clip, on a new thread, because frame
                // extraction and file input/output are slow.
                final VideoClip clip = videoClips.get(0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (clip != null) {
                            final int srcStart;
                            // In the video panel frames are taken from the start of the source
                            // file. In the other panels they are offset by the clip's start time.
                            if (editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
                                srcStart = 0;
                            } else {
                                srcStart = clip.getStartTime();
                            }
                            FFmpegMediaMetadataRetriever metadataRetriever = new FFmpegMediaMetadataRetriever();
                            metadataRetriever.setDataSource(clip.getPath());
                            // The rotate metadata, or 0 when it is missing, goes into a Matrix
                            // that rotates each frame by that many degrees.
                            String rotateValue = metadataRetriever.extractMetadata("rotate");
                            int rotate = rotateValue == null ? 0 : Integer.parseInt(rotateValue);
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotate);
                            File cacheDir = getEditingCacheDir(clip.getPath());
                            // Keeps the last extracted frame so a failed extraction reuses the previous thumbnail.
                            Bitmap frame = null;
                            for (int i = 0; i < totalLatticeCount; i++) {
                                // Frames are extracted without caching only when the cache folder
                                // is missing and mkdirs fails. Otherwise each cell reads its
                                // thumbnail from the folder or writes a new one there.
                                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                                    // The frame time is computed in milliseconds, cut to whole
                                    // seconds by integer division, and passed in microseconds.
                                    // Cell 3 at 1000 ms per cell with srcStart 2500 gives 5500 ms,
                                    // then 5 s, then 5000000. Frames are scaled to 96 by 96 before
                                    // rotation.
                                    Bitmap srcFrame = metadataRetriever.getScaledFrameAtTime((i * latticePerSecond + srcStart) / 1000 * 1000000, 2, 96, 96);
                                    if (srcFrame != null) {
                                        frame = Bitmap.createBitmap(srcFrame, 0, 0, srcFrame.getWidth(), srcFrame.getHeight(), matrix, true);
                                    }
                                    final TimeItem item = new TimeItem(frame, String.valueOf(Math.round(i * latticePerSecond / 1000.0f)));
                                    MyApplication.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            seekBar.setSourceThumb(item);
                                        }
                                    });
                                } else {
                                    // The cache file name uses the same microsecond time, so cells
                                    // that fall in the same whole second share one file.
                                    File thumbnail = getThumbnailFile(clip.getPath(), (i * latticePerSecond + srcStart) / 1000 * 1000000);
                                    if (!thumbnail.exists()) {
                                        boolean created;
                                        try {
                                            // If createNewFile fails, created stays false, so the
                                            // frame is still shown but not written to disk.
                                            created = thumbnail.createNewFile();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            created = false;
                                        }
                                        Bitmap srcFrame = metadataRetriever.getScaledFrameAtTime((i * latticePerSecond + srcStart) / 1000 * 1000000, 2, 96, 96);
                                        if (srcFrame != null) {
                                            frame = Bitmap.createBitmap(srcFrame, 0, 0, srcFrame.getWidth(), srcFrame.getHeight(), matrix, true);
                                        }
                                        // The rotated frame is saved as PNG at quality 100, so a
                                        // later cache hit can show it as it is.
                                        if (created && frame != null) {
                                            try {
                                                FileOutputStream fos = new FileOutputStream(thumbnail);
                                                frame.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                                fos.close();
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        final TimeItem item = new TimeItem(frame, String.valueOf(Math.round(i * latticePerSecond / 1000.0f)));
                                        MyApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                seekBar.setSourceThumb(item);
                                            }
                                        });
                                    } else {
                                        // A cached file is decoded exactly as it was stored, with
                                        // no retriever call and no rotation.
                                        final TimeItem item = new TimeItem(BitmapFactory.decodeFile(thumbnail.getAbsolutePath()), String.valueOf(Math.round(i * latticePerSecond / 1000.0f)));
                                        MyApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                seekBar.setSourceThumb(item);
                                            }
                                        });
                                    }
                                }
                            }
                            // The retriever is released once every cell has been handled.
                            metadataRetriever.release();
                        }
                    }
                }).start();
            }
        }

        // Moving the whole range changes the start, end and track position together, and seeks the
        // player to the new start. Overlay visibility is then checked at that start.
        @Override
        public void onRangeScrolled(HorizontalRangeSeekBar seekBar, int trackPosition, float startTime, float endTime) {
            EditingFragment.this.startTime = (int) TimeUtil.divide(startTime * 1000.0f, 1000.0f, 1);
            EditingFragment.this.endTime = (int) TimeUtil.divide(endTime * 1000.0f, 1000.0f, 1);
            EditingFragment.this.trackPosition = trackPosition;
            modified = true;
            updateActionBar();
            videoView.pause();
            videoView.seekTo(EditingFragment.this.startTime);
            if (editingType == EditingMode.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(EditingFragment.this.startTime >= allClips.get(i).getStartTime() && EditingFragment.this.startTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textClips.indexOf(allClips.get(i)), textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(EditingFragment.this.startTime >= allClips.get(i).getStartTime() && EditingFragment.this.startTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageClips.indexOf(allClips.get(i)), imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(EditingFragment.this.startTime >= allClips.get(i).getStartTime() && EditingFragment.this.startTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineClips.indexOf(allClips.get(i)), drawLineClips.indexOf(allClips.get(i)));
                    }
                }
            }
        }

        // Works like onStartTimeChanged but for the end: it sets the pending end and the player's
        // trim end, and checks visibility at the end time.
        @Override
        public void onEndTimeChanged(HorizontalRangeSeekBar horizontalRangeSeekBar, float value) {
            endTime = (int) TimeUtil.divide(value * 1000.0f, 1000.0f, 1);
            modified = true;
            updateActionBar();
            videoView.pause();
            videoView.setTrimEnd(endTime);
            if (editingType == EditingMode.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                for (int i = 0; i < allClips.size(); i++) {
                    if (allClips.get(i) instanceof TextClip) {
                        drawView.setTextVisible(endTime >= allClips.get(i).getStartTime() && endTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textClips.indexOf(allClips.get(i)), textClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof ImageClip) {
                        drawView.setImageVisible(endTime >= allClips.get(i).getStartTime() && endTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageClips.indexOf(allClips.get(i)), imageClips.indexOf(allClips.get(i)));
                    } else if (allClips.get(i) instanceof DrawingClip) {
                        drawView.setStickerVisible(endTime >= allClips.get(i).getStartTime() && endTime <= allClips.get(i).getEndTime() || editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineClips.indexOf(allClips.get(i)), drawLineClips.indexOf(allClips.get(i)));
                    }
                }
            }
        }
    };

    /**
     * Writes a thickness the user drags to the pending lineThickness, straight onto
     * selectedDrawLine and onto the preview.
     */
    private SeekBar.OnSeekBarChangeListener thicknessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBarTouching) {
                lineThickness = progress;
                selectedDrawLine.setDrawLineThickness(progress);
                thicknessPreview.setThickness(selectedDrawLine.getDrawLineThickness());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekBarTouching = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBarTouching = false;
        }
    };

    private ColorBar.OnColorChangeListener colorBarListener = new ColorBar.OnColorChangeListener() {
        @Override
        public void onColorChanged(int newColor) {
            // The color is pending in textColor for text and in lineColor for drawings, and the
            // drawing takes it directly.
            textColor = newColor;
            // In the text panel the new color is previewed in drawView. In the drawing panel it
            // goes to the clip, the thickness preview and the color swatch. In any other panel the
            // listener only sets modified.
            switch (editingStatus) {
                case STATUS_TEXT:
                    drawView.setTextColor(newColor);
                    break;
                case STATUS_DRAW_LINE:
                    lineColor = newColor;
                    selectedDrawLine.setDrawLineColor(textColor);
                    thicknessPreview.setColor(textColor);
                    colorBarPreview.setImageBackgroundColor(textColor);
                    break;
                default:
                    break;
            }
            modified = true;
            updateActionBar();
        }
    };

    /**
     * Uses the picked value as the index into fontTypefaces, previews the typeface in drawView and
     * marks the panel modified.
     */
    private NumberPicker.OnValueChangeListener pickerListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            textTypeface = fontTypefaces[newVal];
            drawView.setTextTypeface(textTypeface);
            modified = true;
            updateActionBar();
        }
    };

    /**
     * Handles grid actions in the video panel. A tap changes the selection only when nothing is
     * pending. Add opens the local media folder for the current mode and status.
     */
    private EditingFileListAdapter.ItemActionListener editingFileListener = new EditingFileListAdapter.ItemActionListener() {
        @Override
        public void onItemClick(int position) {
            if (!modified) {
                selectedIndex = position;
                refreshStatus(false);
            }
        }

        @Override
        public void onAddClick(int position) {
            FolderFragment.show(getContext(), FolderFragment.LocationType.TYPE_LOCAL, MyApplication.mediaPath, null, null, editingType, editingStatus, false);
        }

        // Deletes selectedVideo, not the tapped position, unless it is the only video left. A
        // shorter project can leave overlays past its end, so removeOutOfRangeClips runs before
        // the refresh.
        @Override
        public void onDeleteClick(int position) {
            if (videoClips.size() != 1) {
                modified = false;
                videoClips.remove(selectedVideo);
                allClips.remove(selectedVideo);
                selectedIndex = -1;
                removeOutOfRangeClips();
                refreshStatus(false);
            } else {
                showDeleteWarningDialog();
            }
        }
    };

    /**
     * Handles text grid actions. A tap selects only when nothing is pending, and adding is blocked
     * while an edit is pending. Delete only asks drawView to remove the text at position; the
     * lists are changed in drawViewListener.onItemRemoved.
     */
    private ClipListAdapter.OnFileActionListener clipListener = new ClipListAdapter.OnFileActionListener() {
        @Override
        public void onItemClick(int position) {
            if (!modified) {
                selectedIndex = position;
                refreshStatus(false);
            }
        }

        @Override
        public void onAddClick(int position) {
            if (!modified) {
                showTextInputDialog(null, true);
            }
        }

        @Override
        public void onDeleteClick(int position) {
            drawView.removeText(position);
        }
    };

    private TrackListAdapter.OnFileActionListener trackListener = new TrackListAdapter.OnFileActionListener() {
        @Override
        public void onItemClick(int position) {
            if (!modified) {
                selectedIndex = position;
                refreshStatus(false);
            }
        }

        // Opens the image chooser with the same default length as new texts and drawings: the
        // shorter of totalDuration and the range bar's scrollable time.
        @Override
        public void onAddClick(int position) {
            ChooseImageFragment.start(editingType, editingStatus, (totalDuration <= rangeSeekBar.getScrollableTime()) ? (int) totalDuration : (int) rangeSeekBar.getScrollableTime(), false);
        }

        @Override
        public void onDeleteClick(int position) {
            drawView.removeImage(position);
        }
    };

    private MediaListAdapter.OnFileActionListener mediaListener = new MediaListAdapter.OnFileActionListener() {
        @Override
        public void onItemClick(int position) {
            if (!modified) {
                selectedIndex = position;
                refreshStatus(false);
            }
        }

        // Starts a new drawing. modified is set before refreshStatus so the action bar shows
        // cancel and confirm. The grid is then replaced by the color and thickness tools, with
        // paint pressed.
        @Override
        public void onAddClick(int position) {
            modified = true;
            drawLineAdding = true;
            selectedIndex = -1;
            refreshStatus(false);
            gridView.setVisibility(View.GONE);
            thicknessPreview.setVisibility(View.VISIBLE);
            thicknessSeekBar.setVisibility(View.VISIBLE);
            colorBarBorderLayout.setVisibility(View.VISIBLE);
            colorBarPreview.setVisibility(View.VISIBLE);
            colorBar.setVisibility(View.VISIBLE);
            drawLineLayout.setVisibility(View.VISIBLE);
            functionPanel.findFunctionItem(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint_pressed);
            functionPanel.findFunctionItem(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
            functionPanel.findFunctionItem(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
            colorBarPreview.setImageBackgroundColor(colorBar.getCurrentColor());
            thicknessPreview.setThickness(thicknessSeekBar.getProgress());
            thicknessPreview.setColor(colorBar.getCurrentColor());

            // The new DrawingClip spans 0 to the shorter of totalDuration and the scrollable time,
            // and takes the current color, the current thickness and the design size. Its view
            // goes straight into drawView, and it joins the lists only on confirm.
            selectedDrawLine = new DrawingClip(0, (totalDuration <= rangeSeekBar.getScrollableTime()) ? (int) totalDuration : (int) rangeSeekBar.getScrollableTime(), colorBar.getCurrentColor(), thicknessSeekBar.getProgress(), MyApplication.designWidth, MyApplication.designHeight);
            drawView.addView(selectedDrawLine.createView(getContext()));

            applyEditState(false, null, 0, null, selectedDrawLine.getDrawLineColor(), selectedDrawLine.getDrawLineThickness(), selectedDrawLine.getStartTime(), selectedDrawLine.getEndTime(), selectedDrawLine.getLayer(), selectedDrawLine.getPositionX(), selectedDrawLine.getPositionY(), 0, 0);
        }

        @Override
        public void onDeleteClick(int position) {
            drawView.removeSticker(position);
        }
    };

    private FileListAdapter.OnFileActionListener fileListener = new FileListAdapter.OnFileActionListener() {
        @Override
        public void onItemClick(int position) {
            if (!modified) {
                selectedIndex = position;
                refreshStatus(false);
            }
        }

        @Override
        public void onAddClick(int position) {
            FolderFragment.show(getContext(), FolderFragment.LocationType.TYPE_LOCAL, MyApplication.mediaPath, null, null, editingType, editingStatus, false);
        }

        // Removes selectedAudio, not the tapped position, from both lists, clears the selection
        // and reloads the audio panel.
        @Override
        public void onDeleteClick(int position) {
            modified = false;
            audioClips.remove(selectedAudio);
            allClips.remove(selectedAudio);
            selectedIndex = -1;
            refreshStatus(false);
        }
    };

    /**
     * One listener serves the function panel and the play button, and dispatches by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Switching panels resets the selection and reloads the timeline. Only the video panel
            // opens on a clip, its first one, when any exist.
            if (id == R.id.function_editing) {
                editingStatus = EditingStatus.STATUS_VIDEO_EDITING;
                selectedIndex = videoClips.isEmpty() ? -1 : 0;
                refreshStatus(true);
            } else if (id == R.id.function_text) {
                editingStatus = EditingStatus.STATUS_TEXT;
                selectedIndex = -1;
                refreshStatus(true);
            } else if (id == R.id.function_photo_text) {
                editingStatus = EditingStatus.STATUS_TEXT;
                selectedIndex = -1;
                refreshStatus(true);
            } else if (id == R.id.function_image) {
                editingStatus = EditingStatus.STATUS_IMAGE;
                selectedIndex = -1;
                refreshStatus(true);
            } else if (id == R.id.function_photo_image) {
                editingStatus = EditingStatus.STATUS_IMAGE;
                selectedIndex = -1;
                refreshStatus(true);
            } else if (id == R.id.function_draw_line) {
                // Entering the drawing panel clears drawLineAdding, so confirm and cancel do not
                // rebuild drawView until add is pressed again.
                drawLineAdding = false;
                editingStatus = EditingStatus.STATUS_DRAW_LINE;
                selectedIndex = -1;
                refreshStatus(true);
            } else if (id == R.id.function_photo_draw_line) {
                drawLineAdding = false;
                editingStatus = EditingStatus.STATUS_DRAW_LINE;
                selectedIndex = -1;
                refreshStatus(true);
            } else if (id == R.id.function_music) {
                editingStatus = EditingStatus.STATUS_AUDIO;
                selectedIndex = -1;
                refreshStatus(true);
            } else if (id == R.id.function_mute) {
                // Toggles the pending mute and previews it on the player. The clip itself changes
                // only on confirm.
                modified = true;
                muted = !muted.booleanValue();
                functionPanel.findFunctionItem(R.id.function_mute).setImgRes(muted.booleanValue() ? R.drawable.editing_mute : R.drawable.editing_unmute);
                videoView.setMute(muted);
                updateActionBar();
            } else if (id == R.id.function_text_color) {
                // Shows the color bar in place of the grid and sets modified at once, so cancel
                // and confirm appear even before a color is picked. The typeface button below does
                // the same with the picker.
                modified = true;
                gridView.setVisibility(View.GONE);
                colorBar.setVisibility(View.VISIBLE);
                typefacePicker.setVisibility(View.GONE);
                functionPanel.findFunctionItem(v.getId()).setImgRes(R.drawable.editing_function_text_color_pressed);
                functionPanel.findFunctionItem(R.id.function_text_typeface).setImgRes(R.drawable.editing_function_text_typeface);
                updateActionBar();
            } else if (id == R.id.function_text_typeface) {
                modified = true;
                gridView.setVisibility(View.GONE);
                colorBar.setVisibility(View.GONE);
                typefacePicker.setVisibility(View.VISIBLE);
                functionPanel.findFunctionItem(v.getId()).setImgRes(R.drawable.editing_function_text_typeface_pressed);
                functionPanel.findFunctionItem(R.id.function_text_color).setImgRes(R.drawable.editing_function_text_color);
                updateActionBar();
            } else if (id == R.id.function_draw_line_paint) {
                // Paint hides the mask and resumes drawing with startLine. Eraser shows the mask
                // and calls pauseLine. Clear presses its own icon and asks in a dialog.
                maskView.setVisibility(View.GONE);
                functionPanel.findFunctionItem(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint_pressed);
                functionPanel.findFunctionItem(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
                functionPanel.findFunctionItem(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
                selectedDrawLine.startLine();
            } else if (id == R.id.function_draw_line_eraser) {
                maskView.setVisibility(View.VISIBLE);
                functionPanel.findFunctionItem(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint);
                functionPanel.findFunctionItem(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser_pressed);
                functionPanel.findFunctionItem(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
                selectedDrawLine.pauseLine();
            } else if (id == R.id.function_draw_line_clear) {
                functionPanel.findFunctionItem(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint);
                functionPanel.findFunctionItem(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
                functionPanel.findFunctionItem(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear_pressed);
                showClearDrawLineDialog();
            } else if (id == R.id.function_information_img_play_pause) {
                // In the video panel a selected video, and in the audio panel a selected audio, is
                // required before toggling. Audio checks isAudioPlaying; every other panel toggles
                // on isVideoPlaying.
                if (editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
                    if (selectedVideo != null) {
                        if (videoView.isVideoPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.resume();
                        }
                    }
                } else if(editingStatus == EditingStatus.STATUS_AUDIO) {
                    if (selectedAudio != null) {
                        if (videoView.isAudioPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.resume();
                        }
                    }
                } else {
                    if (videoView.isVideoPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.resume();
                    }
                }
            }
        }
    };

    /**
     * Runs export events on the main looper. Code 0 resets the progress view to 0 and shows it, 1
     * shows exportProgress, 2 reports failure, and 3 hides the view and offers sharing. Codes 2
     * and 3 clear exporting so saving is allowed again.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    exporting = true;
                    exportProgressView.setProgress(0);
                    exportProgressView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    exportProgressView.setProgress((int) exportProgress);
                    break;
                case 2:
                    exporting = false;
                    showMessageDialog(getString(R.string.dialog_title), "Editing Fail");
                    break;
                case 3:
                    exporting = false;
                    exportProgressView.setVisibility(View.GONE);
                    showShareDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Forwards the manager's export events to uiHandler by message code, so the view work runs on
     * the main thread whatever thread calls these methods. onProgress stores the value before
     * posting code 1, and onCancel posts code 2, the failure message.
     */
    private EditingCallback editingCallback = new EditingCallback() {
        @Override
        public void onStart() {
            uiHandler.sendEmptyMessage(0);
        }

        @Override
        public void onProgress(float progress) {
            exportProgress = progress;
            uiHandler.sendEmptyMessage(1);
        }

        @Override
        public void onCancel() {
            uiHandler.sendEmptyMessage(2);
        }

        @Override
        public void onComplete() {
            uiHandler.sendEmptyMessage(3);
        }
    };

    /**
     * Back from any sub-panel returns to the mode's home status (preview for video, photo editing
     * for photo), drops pending edits and reloads the timeline. Back from the home status asks
     * whether to give up the project.
     */
    @Override
    public void onBack() {
        if (editingType == EditingMode.VIDEO_EDITING) {
            if (editingStatus != EditingStatus.STATUS_PREVIEW) {
                modified = false;
                selectedIndex = -1;
                editingStatus = EditingStatus.STATUS_PREVIEW;
                refreshStatus(true);
            } else {
                showGiveUpDialog();
            }
        } else if (editingType == EditingMode.PHOTO_EDITING) {
            if (editingStatus != EditingStatus.STATUS_PHOTO_EDITING) {
                modified = false;
                selectedIndex = -1;
                editingStatus = EditingStatus.STATUS_PHOTO_EDITING;
                refreshStatus(true);
            } else {
                showGiveUpDialog();
            }
        }
    }

    /**
     * The panels of the screen. Preview is the home status in video mode and photo editing in
     * photo mode. Each other status edits one kind of clip, and selectedIndex indexes that kind's
     * list.
     */
    public enum EditingStatus {
        STATUS_PREVIEW,
        STATUS_VIDEO_EDITING,
        STATUS_PHOTO_EDITING,
        STATUS_TEXT,
        STATUS_IMAGE,
        STATUS_DRAW_LINE,
        STATUS_AUDIO
    }
}
