package com.zenlavik.fnmulticam.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.fragment.folder.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The listing rules the browser rests on: what is shown, in which order, and where a camera file lands. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private static List<String> names(ArrayList<FileInfo> files) {
        ArrayList<String> names = new ArrayList<>();
        for (FileInfo f : files) {
            names.add(f.name);
        }
        return names;
    }

    @Test
    public void aFolderListsNewestFirstOrOldestFirstAsSavedLeavingOutHiddenAndOtherFiles() throws Exception {
        File dir = new File(MyApplication.cachePath, "list");
        Browser.photo(dir, "b.jpg", 4, 4, 2000_000L);
        Browser.photo(dir, "a.jpg", 4, 4, 2000_000L);
        Browser.video(dir, "c.mp4", 3000_000L);
        Browser.photo(dir, ".hidden.jpg", 4, 4, 1000_000L);
        Browser.photo(dir, "notes.txt", 4, 4, 1000_000L);
        Browser.photo(new File(dir, "sub"), "d.jpg", 4, 4, 500_000L);
        new File(dir, "sub").setLastModified(500_000L);
        FileManager files = FileManager.getInstance();

        assertEquals(Arrays.asList("c.mp4", "b.jpg", "a.jpg", "sub/"), names(files.listFiles2(null, dir.getPath(), null, false, false, false)));
        // oldest first, and the folder's files in its place
        files.saveSortOrder(FileManager.SortOrder.TYPE_OLD_TO_NEW);
        assertEquals(Arrays.asList("d.jpg", "a.jpg", "b.jpg", "c.mp4"), names(files.listFiles2(null, dir.getPath(), null, false, true, false)));
        assertEquals(null, files.listFiles2(null, new File(dir, "gone").getPath(), null, false, false, false));
    }

    @Test
    public void aCameraFileKeepsItsLockAndLandsInTheMediaFolderOrItsEmergencyFolder() {
        FileInfo locked = new FileInfo("/SD/Event/EV0001.MP4", "2024-03-05 10:20:30", 1000, true);
        FileInfo plain = new FileInfo("/SD/DCIM/MOV0001.MOV", "2024-03-05 10:20:30", 1000, false);
        assertTrue(locked.locked);
        assertEquals(new File(MyApplication.mediaPath + "EMERGENCY", "EV0001.MP4"), locked.getFile());
        assertEquals(new File(MyApplication.mediaPath, "MOV0001.MOV"), plain.getFile());
        assertEquals(FileInfo.FileType.TYPE_FOLDER, new FileInfo("/SD/DCIM/", "2024-03-05 10:20:30", 0, false).fileType);
        assertEquals(FileInfo.FileType.TYPE_HIDE, FileInfo.detectFileType("MISC/log.mp4"));
    }

    @Test
    public void aDeletedCameraFileLeavesTheShownListAndTheNextNumberStays() {
        ArrayList<FileInfo> shown = new ArrayList<>();
        shown.add(new FileInfo("/SD/DCIM/MOV0010.MOV", "2024-03-05 10:20:30", 1000, false));
        shown.add(new FileInfo("/SD/DCIM/MOV0011.MOV", "2024-03-05 10:21:30", 1000, false));
        ArrayList<FileInfo> deleted = new ArrayList<>(shown.subList(1, 2));
        FileManager.removeAllMatching(shown, deleted);
        assertEquals(Arrays.asList("MOV0010.MOV"), names(shown));
    }
}
