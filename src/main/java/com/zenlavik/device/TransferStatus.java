/*
 * Download and upload transfer states, from in progress through done, stopped and failure reasons.
 */
package com.zenlavik.device;

public enum TransferStatus {
	DOWNLOADING,
	DOWNLOADED,
	DOWNLOAD_STOP,
	DOWNLOAD_CANNOT_STOP,
	DOWNLOAD_FILE_CREATE_FAIL,
	DOWNLOAD_SOURCE_NOT_FOUND,
	DOWNLOAD_NOT_SUPPORT,
	DOWNLOAD_FAIL,
	UPLOADING,
	UPLOADED,
	UPLOAD_STOP,
	UPLOAD_CANNOT_STOP,
	UPLOAD_SOURCE_NOT_FOUND,
	UPLOAD_NOT_SUPPORT,
	UPLOAD_FAIL
}
