/*
 * Describes one file transfer: the media type, the local file, the remote path, plus progress
 * fields and a free-form info map. Two instances are equal when media type, local file and remote
 * path match. userInfo and the progress fields play no part in equality.
 */
package com.zenlavik.net;

import java.io.File;
import java.util.HashMap;

public class MediaFileInfo {
    public MediaType mediaType;
    public Object userInfo;
    public File localFile;
    public String remotePath;
    public long resumeOffset = -1;
    public long totalSize;
    public HashMap<String, Object> fileInfo;
    public boolean finished;

    public MediaFileInfo(MediaType mediaType, Object userInfo, File localFile, String remotePath) {
        this.mediaType = mediaType;
        this.userInfo = userInfo;
        this.localFile = localFile;
        this.remotePath = remotePath;
        this.fileInfo = new HashMap<String, Object>();
    }
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj != null && obj instanceof MediaFileInfo) {
            MediaFileInfo other = (MediaFileInfo)obj;
            // Only these three fields decide equality, so two transfers of the same file with
            // different userInfo count as the same.
            if (other.mediaType == mediaType && other.localFile.equals(localFile) && other.remotePath.equals(remotePath)) {
                equals = true;
            }
        }
        return equals;
    }
    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, with null giving 0, so equal objects share a
        // hash.
        int result = mediaType != null ? mediaType.hashCode() : 0;
        result = 31 * result + (localFile != null ? localFile.hashCode() : 0);
        result = 31 * result + (remotePath != null ? remotePath.hashCode() : 0);
        return result;
    }
    @Override
    public String toString() {
        return "mediaType: " + mediaType + ", userInfo: " + userInfo + ", localFile: " + localFile
                + ", remotePath: " + remotePath + ", sizeAll: " + totalSize + ", fileInfo: " + fileInfo;
    }

    public enum MediaType {
        MEDIA_TYPE_FILE,
        MEDIA_TYPE_THUMB
    }
}
