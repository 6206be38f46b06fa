package com.zenlavik.fnmulticam.camera;

import com.zenlavik.fnmulticam.file.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * CommandResult keeps the results of a camera command.
 */
public class CommandResult {
	public boolean success;
	public Integer errorCode = null;
	public int recordTime = -1;
	public String streamingPath;
	public ArrayList<FileInfo> fileList;
	public String param;

	/**
	 * Create a CommandResult with data map which includes status, errorCode ...
	 * map is required, otherwise, just called CommandResult(isSuccess)
	 * @param data  data from the camera command execution
	 */
	public CommandResult(HashMap data) {
		// An errorCode of Integer 0 means success and leaves errorCode null. A missing key also
		// counts as success. A non-Integer value throws ClassCastException unless it equals 0; for
		// example, Long 0 is not equal to Integer 0.
		Object none = data.get("errorCode");
		if (none != null) {
			errorCode = none.equals(0) ? null : (Integer)none;
			success = none.equals(0) ? true : false;
		} else {
			errorCode = null;
			success = true;
		}
	}

	/**
	 * Create a CommandResult with success or fail status.
	 * @param isSuccess  true if the command was success.
	 */
	public CommandResult(boolean isSuccess) {
		// errorCode stays null here, so a failure made this way has no code.
		success = isSuccess;
	}

	/**
	 * Create a CommandResult with success or fail status.
	 * @param isSuccess  true if the command was success.
	 * @param errorCode  error code if the command was failed.
	 */
	public CommandResult(boolean isSuccess, Integer errorCode) {
		this.errorCode = errorCode;
		success = isSuccess;
	}
	
	/**
	 * The setters return this so calls can be chained after construction.
	 */
	public CommandResult setRecordTime(int seconds) {
		recordTime = seconds;
		return this;
	}
	
	public CommandResult setStreamingPath(String path) {
		streamingPath = path;
		return this;
	}
	
	public CommandResult setFileList(ArrayList<FileInfo> fdlist) {
		fileList = fdlist;
		return this;
	}
	
	public CommandResult setParam(String param) {
		this.param = param;
		return this;
	}

	@Override
	public String toString() {
		String des = "isSuccess: " + success;
		// -1 marks "not set" and is left out of the description; 0 is printed.
		if (recordTime > -1) {
			des += ", recordTime: " + recordTime;
		}
		if (fileList != null) {
			des += ", fileList: " + fileList;
		}
		if (streamingPath != null) {
			des += ", streamingPath: " + streamingPath;
		}
		if (param != null) {
			des += ", param: " + param;
		}
		return des;
	}
}
