/*
 * Entry screen of editing, where the user chooses between video and photo editing before browsing
 * files. The screen is set up by one of two launchers. start carries a template location, path,
 * project and audio device for FolderFragment, while startWithClips carries ready clips; each
 * configures a new instance and shows it. On view creation, a clip-based instance clears the
 * shared static clip lists on EditingFragment and goes straight to the editor, and a set
 * pendingReturn flag makes the screen go back at once. Tapping a row clears the same lists, picks
 * mode and status from the row, and opens FolderFragment with the stored template values.
 */
package com.zenlavik.fnmulticam.fragment.editing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.editing.adapter.LaunchItem;
import com.zenlavik.fnmulticam.fragment.editing.adapter.LaunchItemAdapter;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment.LocationType;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.alrivel.fnediting.EditingMode;
import com.alrivel.fnediting.clips.Clip;
import com.github.mjdev.libaums.fs.UsbFile;

import java.util.ArrayList;

public class LaunchFragment extends BaseFragment {

    private ListView typeList;
    private LaunchItemAdapter typeAdapter;
    private ScreenScaler screenScaler;

    private Context context;
    private LocationType templateType;
    private String templatePath;
    private UsbFile projectInfo;
    private CameraDevice audioInfo;
    private EditingMode editingMode;
    private EditingFragment.EditingStatus editingStatus;
    private ArrayList<Clip> clips;
    /**
     * True only when created by startWithClips; onCreateView reads it to open the editor instead
     * of waiting for a row tap.
     */
    private boolean fromClips;

    // When set, the fragment goes back as soon as its view is created.
    public static boolean pendingReturn = false;

    /**
     * Stores every value FolderFragment.show needs later and clears clips and fromClips, so
     * onCreateView only shows the chooser.
     */
    public static void start(Context context, LocationType templateType, String templatePath, UsbFile projectInfo,
                             CameraDevice audioInfo, EditingMode editingMode, EditingFragment.EditingStatus editingStatus, boolean animate) {
        LaunchFragment fragment = new LaunchFragment();
        fragment.clips = null;
        fragment.context = context;
        fragment.templateType = templateType;
        fragment.templatePath = templatePath;
        fragment.projectInfo = projectInfo;
        fragment.audioInfo =audioInfo;
        fragment.editingMode = editingMode;
        fragment.editingStatus = editingStatus;
        fragment.fromClips = false;
        FNFragmentManager.showFragment(fragment, animate);
    }

    /**
     * Sets the template, project and audio fields to null, so a row tapped after coming back from
     * the editor passes nulls to FolderFragment.show.
     */
    public static void startWithClips(Context context,  ArrayList<Clip> clips, EditingMode editingMode,
                                      EditingFragment.EditingStatus editingStatus, boolean animated) {
        LaunchFragment fragment = new LaunchFragment();
        fragment.clips = clips;
        fragment.context = context;
        fragment.templateType = null;
        fragment.templatePath = null;
        fragment.projectInfo = null;
        fragment.audioInfo = null;
        fragment.editingMode = editingMode;
        fragment.editingStatus = editingStatus;
        fragment.fromClips = true;
        FNFragmentManager.showFragment(fragment, animated);
    }
    /**
     * Empties all seven static clip lists of EditingFragment, allClips last. It is called before
     * opening the editor from clips and before each row tap, so clips from an earlier session are
     * not carried into the next one.
     */
    private void resetEditingState() {
        EditingFragment.videoClips.clear();
        EditingFragment.photoClips.clear();
        EditingFragment.textClips.clear();
        EditingFragment.imageClips.clear();
        EditingFragment.drawLineClips.clear();
        EditingFragment.audioClips.clear();
        EditingFragment.allClips.clear();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

        // Row order matters: the click listener maps position 0 to video and 1 to photo, so adding
        // or reordering rows must change both places.
        ArrayList<LaunchItem> typeItems = new ArrayList<>();
        typeItems.add(new LaunchItem(R.drawable.editing_launch_video, getString(R.string.fn_editing_launch_video_title)));
        typeItems.add(new LaunchItem(R.drawable.editing_launch_photo, getString(R.string.fn_editing_launch_photo_title)));

        typeAdapter = new LaunchItemAdapter(getActivity(), typeItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the root of the layout are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.fragment_editing_launch, null);

        screenScaler.scaleView(view);

        getActionBar().hideAll();
        getActionBar().setTitle(getString(R.string.fn_editing_launch_actionbar_title));
        getActionBar().setMsg(null);
        getActionBar().setTitleListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setLeftIcon(R.drawable.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        getActionBar().show();

        typeList = (ListView) view.findViewById(R.id.editing_type);
        typeList.setAdapter(typeAdapter);
        typeList.setOnItemClickListener(itemClickListener);

        // For a clip-based instance, the lists are cleared and the editor is shown without
        // animation while this view is still being created.
        if (fromClips) {
            resetEditingState();
            EditingFragment.showEditing(clips, editingMode, editingStatus, false);
        }

        // Checked after the clip branch, so a pending return can follow an editor launch in the
        // same call; the flag is cleared first so onBack fires once per setting.
        if (pendingReturn) {
            pendingReturn = false;
            onBack();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // The list is unhooked from the adapter in onDestroy rather than onDestroyView; typeList
        // still refers to the last view's list here.
        if (typeList != null) {
            typeList.setAdapter(null);
        }
        super.onDestroy();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            resetEditingState();

            // Positions other than 0 and 1 leave editingMode and editingStatus as they were, from
            // start or from an earlier tap.
            if (position == 0) {
                editingMode = EditingMode.VIDEO_EDITING;
                editingStatus = EditingFragment.EditingStatus.STATUS_PREVIEW;
            } else if (position == 1) {
                editingMode = EditingMode.PHOTO_EDITING;
                editingStatus = EditingFragment.EditingStatus.STATUS_PHOTO_EDITING;
            }
            // Passes the values stored by start; for a startWithClips instance, the template,
            // project and audio arguments are null.
            FolderFragment.show(context, templateType, templatePath, projectInfo, audioInfo, editingMode, editingStatus, false);
        }
    };

 }
