/*
 * Thin facade over one NetworkManager: each method forwards to a single api call, and each
 * overload without an index argument supplies the deviceIndex field. The forwarding chain, not the
 * public name, decides which api call runs. For example, disconnect reaches api.getResult through
 * getDeviceInfo(int), and stopRecord reaches api.getStatus through getNetworkInfo(int).
 */
package com.zenlavik.device;

import android.app.Application;

import com.zenlavik.network.NetworkManager;

import java.io.File;
import java.util.HashMap;

public class DeviceManager {
	private NetworkManager api;
	/**
	 * Starts at -1 and no method in this class assigns it, so every index-less overload forwards
	 * -1.
	 */
	private int deviceIndex = -1;

	/**
	 * Static setup that passes the Application to NetworkManager.init; it uses no DeviceManager
	 * instance.
	 */
	public static void initialize(Application pApplication) {
		NetworkManager.init(pApplication);
	}

	public DeviceManager() {
		// Each DeviceManager builds its own NetworkManager instance.
		api = new NetworkManager();
	}

	public HashMap<String, Object> disconnect() {
		return getDeviceInfo(deviceIndex);
	}

	public HashMap<String, Object> getDeviceInfo(int pDeviceIndex) {
		return api.getResult(pDeviceIndex);
	}

	/**
	 * listFiles sends pName to api.fetchByName together with deviceIndex.
	 */
	public HashMap<String, Object> listFiles(String pName) {
		return getDeviceInfo(pName, deviceIndex);
	}

	public HashMap<String, Object> getDeviceInfo(String pName, int pDeviceIndex) {
		return api.fetchByName(pName, pDeviceIndex);
	}

	/**
	 * setSetting reaches api.fetchByNameAndValue with both the name and the value.
	 */
	public HashMap<String, Object> setSetting(String pName, String pValue) {
		return getDeviceInfo(pName, pValue, deviceIndex);
	}

	public HashMap<String, Object> getDeviceInfo(String pName, String pValue, int pDeviceIndex) {
		return api.fetchByNameAndValue(pName, pValue, pDeviceIndex);
	}

	/**
	 * connect ends in api.sendPacket with a null payload, by way of the three-argument
	 * queryCommand.
	 */
	public HashMap<String, Object> connect(String pKey, boolean pCheckFlag) {
		return queryCommand(pKey, pCheckFlag, deviceIndex);
	}

	public HashMap<String, Object> queryCommand(String pKey, boolean pCheckFlag, int pDeviceIndex) {
		return queryCommand(pKey, null, pCheckFlag, pDeviceIndex);
	}

	public HashMap<String, Object> queryCommand(String pKey, byte[] pValue, boolean pCheckFlag, int pDeviceIndex) {
		return api.sendPacket(pKey, pValue, pCheckFlag, pDeviceIndex);
	}

	public void setListener(TransferListener pListener) {
		api.setListener(pListener);
	}

	/**
	 * downloadThumbnail reaches api.transferFile; downloadFile below reaches
	 * api.transferFileWithOptions, which also takes the resume flag.
	 */
	public void downloadThumbnail(Object pTarget, File pFile, String pOther, boolean pCheckFlag, int pDeviceType) {
		uploadFile(pTarget, pFile, pOther, pCheckFlag, pDeviceType, deviceIndex);
	}

	public void uploadFile(Object pTarget, File pFile, String pOther, boolean pCheckFlag, int pDeviceType, int pDeviceIndex) {
		api.transferFile(pTarget, pFile, pOther, pCheckFlag, pDeviceType, pDeviceIndex);
	}

	public void downloadFile(Object pTarget, File pFile, String pOther, boolean pCheckFlag, int pDeviceType, boolean pResumeFlag) {
		uploadFile(pTarget, pFile, pOther, pCheckFlag, pDeviceType, pResumeFlag, deviceIndex);
	}

	public void uploadFile(Object pTarget, File pFile, String pOther, boolean pCheckFlag, int pDeviceType, boolean pResumeFlag, int pDeviceIndex) {
		api.transferFileWithOptions(pTarget, pFile, pOther, pCheckFlag, pDeviceType, pResumeFlag, pDeviceIndex);
	}

	public HashMap<String, Object> getConnectionInfo() {
		return getConnectionInfo(deviceIndex);
	}

	public HashMap<String, Object> getConnectionInfo(int pDeviceIndex) {
		return api.getConfig(pDeviceIndex);
	}

	/**
	 * getSetting reaches api.getConfigByName, while the two-string overload reaches
	 * api.getConfigByNameAndValue.
	 */
	public HashMap<String, Object> getSetting(String pName) {
		return getConnectionInfo(pName, deviceIndex);
	}

	public HashMap<String, Object> getConnectionInfo(String pName, String pValue) {
		return getConnectionInfo(pName, pValue, deviceIndex);
	}

	public HashMap<String, Object> getConnectionInfo(String pName, String pValue, int pDeviceIndex) {
		return api.getConfigByNameAndValue(pName, pValue, pDeviceIndex);
	}

	public HashMap<String, Object> getConnectionInfo(String pName, int pDeviceIndex) {
		return api.getConfigByName(pName, pDeviceIndex);
	}

	/**
	 * setFlag forwards to api.sendStringOption and returns nothing.
	 */
	public void setFlag(String pKey, boolean pCheckFlag) {
		setFlag(pKey, pCheckFlag, deviceIndex);
	}

	public void setFlag(String pKey, boolean pCheckFlag, int pDeviceIndex) {
		api.sendStringOption(pKey, pCheckFlag, pDeviceIndex);
	}

	public HashMap<String, Object> getSessionInfo() {
		return getSessionInfo(deviceIndex);
	}

	public HashMap<String, Object> getSessionInfo(int pDeviceIndex) {
		return api.getInfo(pDeviceIndex);
	}

	/**
	 * getSettingOptions reaches api.getInfoByName.
	 */
	public HashMap<String, Object> getSettingOptions(String pName) {
		return getSessionInfo(pName, deviceIndex);
	}

	public HashMap<String, Object> getSessionInfo(String pName, int pDeviceIndex) {
		return api.getInfoByName(pName, pDeviceIndex);
	}

	public HashMap<String, Object> stopRecord() {
		return getNetworkInfo(deviceIndex);
	}

	public HashMap<String, Object> getNetworkInfo(int pDeviceIndex) {
		return api.getStatus(pDeviceIndex);
	}

	/**
	 * deleteFile reaches api.getStatusByName through getNetworkInfo(String, int).
	 */
	public HashMap<String, Object> deleteFile(String pName) {
		return getNetworkInfo(pName, deviceIndex);
	}

	public HashMap<String, Object> getNetworkInfo(String pName, int pDeviceIndex) {
		return api.getStatusByName(pName, pDeviceIndex);
	}

	/**
	 * getCount reaches api.getList; cancelDownload below reaches api.applyByName.
	 */
	public HashMap<String, Object> getCount() {
		return getHistory(deviceIndex);
	}

	public HashMap<String, Object> getHistory(int pDeviceIndex) {
		return api.getList(pDeviceIndex);
	}

	public void cancelDownload(String pName) {
		clearHistory(pName, deviceIndex);
	}

	public void clearHistory(String pName, int pDeviceIndex) {
		api.applyByName(pName, pDeviceIndex);
	}

	/**
	 * startCapture reaches api.getState, and stopCapture further down reaches api.getSignal.
	 */
	public HashMap<String, Object> startCapture() {
		return getStatus(deviceIndex);
	}

	public HashMap<String, Object> getStatus(int pDeviceIndex) {
		return api.getState(pDeviceIndex);
	}

	/**
	 * Unlike the other queries, this passes no device index and returns api.isSupported(pKey)
	 * directly.
	 */
	public boolean isDownloading(String pKey) {
		return api.isSupported(pKey);
	}

	public HashMap<String, Object> stopCapture() {
		return getSystemInfo(deviceIndex);
	}

	public HashMap<String, Object> getSystemInfo(int pDeviceIndex) {
		return api.getSignal(pDeviceIndex);
	}

	/**
	 * getStorageInfo reaches api.getProfile.
	 */
	public HashMap<String, Object> getStorageInfo() {
		return getStorageInfo(deviceIndex);
	}

	public HashMap<String, Object> getStorageInfo(int pDeviceIndex) {
		return api.getProfile(pDeviceIndex);
	}

	/**
	 * Forwards the index to api.setMode only; deviceIndex keeps its value.
	 */
	public void selectDevice(int pDeviceIndex) {
		api.setMode(pDeviceIndex);
	}
}
