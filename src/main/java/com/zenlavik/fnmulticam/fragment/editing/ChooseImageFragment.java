/*
 * Lets the user pick one of the images bundled in the app's assets as an image clip for the
 * editor. In onCreate, every file under the assets folder "image" is decoded into a bitmap. Each
 * bitmap is handed, with a path built from MyApplication.imagePath, to a ChooseImageAdapter whose
 * selection callback comes back to this fragment. onCreateView then shows that adapter in a header
 * grid view. A picked asset becomes one ImageClip on the track given to start and opens
 * EditingFragment, while a position beyond the asset count opens the local folder browser with the
 * same editing mode and status.
 */
package com.zenlavik.fnmulticam.fragment.editing;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.editing.adapter.ChooseImageAdapter;
import com.zenlavik.fnmulticam.fragment.editing.adapter.GalleryItem;
import com.zenlavik.fnmulticam.fragment.editing.function.FNHeaderGridView;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment;
import com.alrivel.fnediting.EditingMode;
import com.alrivel.fnediting.clips.Clip;
import com.alrivel.fnediting.clips.ImageClip;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ChooseImageFragment extends BaseFragment implements ChooseImageAdapter.OnImageSelectedListener {

    private ScreenScaler screenScaler;
    private FNHeaderGridView gridView;
    private ChooseImageAdapter imageAdapter;

    /**
     * Editing mode, status and track id are set only by start and are passed on unchanged to the
     * editor or the folder browser.
     */
    private EditingMode editingMode;
    private EditingFragment.EditingStatus editingStatus;
    private int trackId;

    private void initViews(View view) {
        setupActionBar();
        setupGridView(view);
    }

    /**
     * Creates the fragment, stores the three editing values directly on the instance and hands it
     * to FNFragmentManager; nothing is put in an arguments bundle, so these fields hold only what
     * this call set.
     */
    public static void start(EditingMode editingMode, EditingFragment.EditingStatus editingStatus, int trackId, boolean animate) {
        ChooseImageFragment fragment = new ChooseImageFragment();
        fragment.editingMode = editingMode;
        fragment.editingStatus = editingStatus;
        fragment.trackId = trackId;
        FNFragmentManager.showFragment(fragment, animate);
    }

    @Override
    public void onBack() {
        super.onBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scaler and adapter are built here because onCreateView, which runs later, uses both; the
        // adapter's item list is decoded once per fragment creation.
        screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);
        imageAdapter = new ChooseImageAdapter(getActivity(), loadImages());
        imageAdapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editing_choose_image, container, false);

        screenScaler.scaleView(view);

        initViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (gridView != null) {
            // The adapter is a field kept past the view, so the grid is unhooked from it before
            // the view goes away; the null check covers a view that was never set up.
            gridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    private void setupGridView(View view) {

        gridView = (FNHeaderGridView) view.findViewById(R.id.header_grid_view);
        int orientation = getResources().getConfiguration().orientation;
        // Column count is fixed from the orientation at view creation: 5 in landscape, 4
        // otherwise.
        gridView.setNumColumns((orientation == Configuration.ORIENTATION_LANDSCAPE) ? 5 : 4);
        gridView.setAdapter(imageAdapter);
    }


    private void setupActionBar() {

        getActionBar().setTitle(getString(R.string.fn_action_bar_image_title));
        getActionBar().setLeftIcon(R.drawable.editing_btn_actionbar_back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        // hideAll runs after the title and back icon are set, so it is the last call made on the
        // bar here.
        getActionBar().hideAll();


    }

    /**
     * Builds the gallery list in the order AssetManager.list returns the names under "image". Each
     * entry pairs the decoded bitmap with MyApplication.imagePath followed by the file name, so
     * a.png becomes imagePath + "a.png".
     */
    private ArrayList<GalleryItem> loadImages() {

        ArrayList<GalleryItem> imageList = new ArrayList<>();

        try {
            AssetManager assetManager = getResources().getAssets();

            for (String file : assetManager.list("image")) {

                InputStream inputStream = assetManager.open("image/" + file);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                imageList.add(new GalleryItem(bitmap, MyApplication.imagePath + file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imageList;
    }

    /**
     * The count check calls loadImages again, decoding every asset once more, to learn how many
     * bundled images there are; with 6 assets, positions 0 to 5 give clips and 6 or more go to the
     * folder browser.
     */
    @Override
    public void onImageSelected(String path, Bitmap bitmap, int position) {

        // Positions past the bundled asset images open the local folder browser instead.
        if (position > (loadImages().size() - 1)) {
            FolderFragment.show(getContext(), FolderFragment.LocationType.TYPE_LOCAL, MyApplication.mediaPath, null, null, editingMode, editingStatus, false);

        } else {
            ArrayList<Clip> imageClips = new ArrayList<>();
            // Builds a one-clip list for the editor from the selected path, 0, this fragment's
            // track id, and the values 200 and 200 as passed to ImageClip.
            imageClips.add(new ImageClip(path, 0, trackId, 200, 200));
            EditingFragment.showEditing(imageClips, editingMode, editingStatus, true);

        }
    }
}
