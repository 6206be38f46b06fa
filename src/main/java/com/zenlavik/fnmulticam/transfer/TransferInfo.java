/*
 * Describes one transfer: media type, the caller's userInfo, the local cache file and the remote
 * USB entry, plus sizeAll and resumeOffset filled later. Equality and hash use only type, local
 * file and remote entry, so two requests for the same copy compare equal whatever their userInfo.
 */
package com.zenlavik.fnmulticam.transfer;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.util.HashMap;

public class TransferInfo {
	public static enum MediaType {
		MEDIA_TYPE_FILE, 
		MEDIA_TYPE_THUMB,
	};
	
	public MediaType task;
	public Object userInfo;
	public File localFile;
	public UsbFile remoteEntry;
	public long sizeAll;
	/**
	 * -1 until an offset is set.
	 */
	public long resumeOffset = -1;
	public HashMap<String, String> fileInfo;
	
	public TransferInfo(MediaType task, Object userInfo, File localFile, UsbFile remoteEntry) {
		this.task = task;
		this.userInfo = userInfo;
		this.localFile = localFile;
		this.remoteEntry = remoteEntry;
		this.fileInfo = new HashMap<String, String>();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof TransferInfo) {
			TransferInfo c = (TransferInfo) o;
			result = c.task == this.task && c.localFile.equals(localFile) && c.remoteEntry.equals(remoteEntry);
		}
		return result;
	}

	@Override
	public int hashCode() {
		int result = task != null ? task.hashCode() : 0;
		result = 31 * result + (localFile != null ? localFile.hashCode() : 0);
		result = 31 * result + (remoteEntry != null ? remoteEntry.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "mediaType: " + task + ", userInfo: " + userInfo + ", localFile: " + localFile + ", remotePath: " + remoteEntry + ", sizeAll: " + sizeAll + ", fileInfo: " + fileInfo;
	}
}
