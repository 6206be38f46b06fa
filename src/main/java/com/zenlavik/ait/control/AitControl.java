package com.zenlavik.ait.control;

import android.content.Context;

import com.zenlavik.common.CgiEntry;
import com.zenlavik.common.CgiParser;
import com.zenlavik.common.HttpClient;
import com.zenlavik.common.Logger;
import com.zenlavik.common.SyncLatch;
import com.zenlavik.device.TransferListener;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.net.CommandExecutor;
import com.zenlavik.net.CommandMessage;
import com.zenlavik.net.DownloadManager;
import com.zenlavik.net.MediaFileInfo;
import com.zenlavik.net.TransferResult;
import com.zenlavik.net.TransferTask;
import com.zenlavik.network.NetworkManager;
import com.zenlavik.network.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapts a camera driven through Config.cgi HTTP queries and UDP notifications to the
 * RequestHandler interface, translating device property names and values to general names and
 * readable strings.
 */
public class AitControl extends RequestHandler implements DownloadManager.DownloadListener {
    /**
     * A message contains CGI entries.
     */
    private class CgiResponse extends CommandMessage {
        public ArrayList<CgiEntry> entries;

        /**
         * Create a result with the specified error code.
         *
         * @param errorCode the error code
         * @param args      the parameters of the result
         */
        public CgiResponse(int errorCode, Object... args) {
            super(errorCode, args);
        }

        /**
         * Create a result containing CGI entries from the specified message.
         *
         * @param msg the message
         */
        public CgiResponse(CommandMessage msg) {
            // Create the message
            super(msg);

            // Only a transport-level success is parsed; an unparsable body becomes error -6 with
            // entries left null.
            if (msg.errorCode == 0) {
                // Parse the entries
                this.entries = CgiParser.parse(msg.toString());
                if (this.entries == null) {
                    // Parsing failed
                    super.setResult(-6, new Object[0]);
                }
            }
        }
    }

    /**
     * Map from general property names to device property names.
     */
    private HashMap<String, String> propertyMap;

    /**
     * Map from "name,readable value" to device values.
     */
    private HashMap<String, String> valueMap;

    /**
     * Map containing options of properties.
     */
    private HashMap<String, String> optionsMap;

    /**
     * Map containing permissions of properties.
     */
    private HashMap<String, String> permissionMap;

    /**
     * Map containing length limits of properties.
     */
    private HashMap<String, String> limitLengthMap;

    /**
     * Map containing character limits of properties.
     */
    private HashMap<String, String> limitCharMap;

    /**
     * The callback given on construction.
     */
    private CallState callState;

    /**
     * The CGI command executor.
     */
    private CommandExecutor httpClient;

    /**
     * File downloader.
     */
    private DownloadManager fileDownloader;

    /**
     * Thumbnail downloader.
     */
    private DownloadManager thumbDownloader;

    /**
     * Live URL of the main stream.
     */
    private String liveUrl;

    /**
     * The current recording status.
     */
    private String recordStatus;

    /**
     * The current audio status.
     */
    private String audioStatus;

    /**
     * Whether the SD1 card menu exists.
     */
    private boolean hasSd1 = false;

    /**
     * Whether the sound indicator is supported.
     */
    private boolean hasSoundIndicator = false;

    /**
     * Whether the firmware is 1.19.x.
     */
    private boolean fwVer119 = false;

    /**
     * Whether the firmware is 1.2.x.
     */
    private boolean fwVer12 = false;

    /**
     * Whether the firmware version starts with GX1_V or GX1_PX_V.
     */
    private boolean fwGX1 = false;

    /**
     * The modes (video, photo or playback) and whether they are supported.
     */
    private HashMap<String, Boolean> uiModeSupported;

    /**
     * The current mode (video, photo or playback).
     */
    private String currentMode;

    /**
     * Whether the "Camera.Menu.Playback" property exists.
     */
    private boolean playbackSeen;

    /**
     * The RTSP channel.
     */
    private int rtspChannel;

    /**
     * Whether UI mode changes are notified.
     */
    private boolean uiModeNotify;

    /**
     * The notification socket.
     */
    private DatagramSocket notifySocket;

    /**
     * The notification listener thread.
     */
    private Thread notifyThread;

    /**
     * The host.
     */
    private String host;

    /**
     * Whether all requests are cancelled.
     */
    private boolean cancelled = false;

    /**
     * The last notification.
     */
    private String lastNotification;

    /**
     * Whether the camera is connected.
     */
    private boolean connected;

    /**
     * The transfer listener.
     */
    private TransferListener listener;

    /**
     * The latch waiting for the listener to answer.
     */
    private SyncLatch pendingWait;

    /**
     * The latch waiting for the expected UI mode.
     */
    private SyncLatch pendingModeWait;

    /**
     * The heartbeat used in sending the heartbeat packet in the playback mode.
     */
    private Thread heartbeatThread;

    /**
     * Constructs an {@link AitControl}.
     *
     * @param context the application context
     * @param state   the callback interface
     */
    protected AitControl(Context context, CallState state) {
        // Initialize the members
        this.callState = state;
        this.httpClient = new CommandExecutor();
        this.fileDownloader = new DownloadManager(context, this);
        this.thumbDownloader = new DownloadManager(context, this);
        this.propertyMap = new HashMap<String, String>();
        this.valueMap = new HashMap<String, String>();
        this.optionsMap = new HashMap<String, String>();
        this.permissionMap = new HashMap<String, String>();
        this.limitLengthMap = new HashMap<String, String>();
        this.limitCharMap = new HashMap<String, String>();
        this.uiModeSupported = new HashMap<String, Boolean>();
    }

    /**
     * Convert between property values and readable strings.
     *
     * @param propName label of the property
     * @param param    the property value or readable string
     * @param isToif   whether to convert to the device value (true) or to the readable string (false)
     * @return the readable string or the property value
     */
    private String translateValue(String propName, String param, boolean isToif) {
        // Each branch accepts either the device index or a name, ignoring case; values it does not
        // know are returned unchanged.
        if (propName.equals("wb")) {
            // Convert AWB property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("auto")) {
                param = (isToif ? "Auto" : "auto");
            } else if (param.equals("1") || param.equalsIgnoreCase("daylight")) {
                param = (isToif ? "Daylight" : "daylight");
            } else if (param.equals("2") || param.equalsIgnoreCase("cloudy")) {
                param = (isToif ? "Cloudy" : "cloudy");
            } else if (param.equals("3") || param.equalsIgnoreCase("fluorescent1")) {
                param = (isToif ? "Fluorescent1" : "fluorescent(white)");
            } else if (param.equals("4") || param.equalsIgnoreCase("fluorescent2")) {
                param = (isToif ? "Fluorescent2" : "fluorescent(natural)");
            } else if (param.equals("5") || param.equalsIgnoreCase("fluorescent3")) {
                param = (isToif ? "Fluorescent3" : "fluorescent(daylight)");
            } else if (param.equals("6") || param.equalsIgnoreCase("incandescent")) {
                param = (isToif ? "Incandescent" : "incandescent");
            }
        } else if (propName.equals("ev")) {
            // Convert EV property values and readable strings
            if (param.equalsIgnoreCase("evn300")) {
                param = (isToif ? "EVN300" : "-3.0");
            } else if (param.equals("0") || param.equalsIgnoreCase("evn200")) {
                param = (isToif ? "EVN200" : "-2.0");
            } else if (param.equals("1") || param.equalsIgnoreCase("evn167")) {
                param = (isToif ? "EVN167" : "-1.67");
            } else if (param.equals("2") || param.equalsIgnoreCase("evn133")) {
                param = (isToif ? "EVN133" : "-1.33");
            } else if (param.equals("3") || param.equalsIgnoreCase("evn100")) {
                param = (isToif ? "EVN100" : "-1.0");
            } else if (param.equals("4") || param.equalsIgnoreCase("evn067")) {
                param = (isToif ? "EVN067" : "-0.67");
            } else if (param.equals("5") || param.equalsIgnoreCase("evn033")) {
                param = (isToif ? "EVN033" : "-0.33");
            } else if (param.equals("6") || param.equalsIgnoreCase("ev0")) {
                param = (isToif ? "EV0" : "0.0");
            } else if (param.equals("7") || param.equalsIgnoreCase("evp033")) {
                param = (isToif ? "EVP033" : "+0.33");
            } else if (param.equals("8") || param.equalsIgnoreCase("evp067")) {
                param = (isToif ? "EVP067" : "+0.67");
            } else if (param.equals("9") || param.equalsIgnoreCase("evp100")) {
                param = (isToif ? "EVP100" : "+1.0");
            } else if (param.equals("10") || param.equalsIgnoreCase("evp133")) {
                param = (isToif ? "EVP133" : "+1.33");
            } else if (param.equals("11") || param.equalsIgnoreCase("evp167")) {
                param = (isToif ? "EVP167" : "+1.67");
            } else if (param.equals("12") || param.equalsIgnoreCase("evp200")) {
                param = (isToif ? "EVP200" : "+2.0");
            } else if (param.equalsIgnoreCase("evp300")) {
                param = (isToif ? "EVP300" : "+3.0");
            }
        } else if (propName.equals("light_frequency")) {
            // Convert frequency property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("50hz")) {
                param = (isToif ? "50Hz" : "50Hz");
            } else if (param.equals("1") || param.equalsIgnoreCase("60hz")) {
                param = (isToif ? "60Hz" : "60Hz");
            }
        } else if (propName.equals("photo_resolution")) {
            // Convert resolution property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("14M")) {
                param = (isToif ? "14M" : "4254x3264 14M");
            } else if (param.equals("1") || param.equalsIgnoreCase("12M")) {
                param = (isToif ? "12M" : "4032x3024 12M");
            } else if (param.equals("2") || param.equalsIgnoreCase("8M")) {
                param = (isToif ? "8M" : "3264x2448 8M");
            } else if (param.equals("3") || param.equalsIgnoreCase("5M")) {
                param = (isToif ? "5M" : "2592x1944 5M");
            } else if (param.equals("4") || param.equalsIgnoreCase("3M")) {
                param = (isToif ? "3M" : "2048x1536 3M");
            } else if (param.equals("5") || param.equalsIgnoreCase("2M")) {
                param = (isToif ? "2M" : "1920x1080 2M");
            } else if (param.equals("6") || param.equalsIgnoreCase("1.2M")) {
                param = (isToif ? "1.2M" : "1280x960 1.2M");
            } else if (param.equals("7") || param.equalsIgnoreCase("VGA")) {
                param = (isToif ? "VGA" : "640x480 VGA");
            }
        } else if (propName.equals("video_motion_det")) {
            // Convert motion detection property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("off")) {
                param = (isToif ? "Off" : "off");
            } else if (param.equals("1") || param.equalsIgnoreCase("low")) {
                param = (isToif ? "Low" : "low");
            } else if (param.equals("2") || param.equalsIgnoreCase("middle")) {
                param = (isToif ? "Middle" : "medium");
            } else if (param.equals("3") || param.equalsIgnoreCase("high")) {
                param = (isToif ? "High" : "high");
            }
        } else if (propName.equals("video_resolution")) {
            // Convert resolution property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("1080P30")) {
                param = (isToif ? "1080P30" : "1920x1080 30P");
            } else if (param.equals("1") || param.equalsIgnoreCase("720P30")) {
                param = (isToif ? "720P30" : "1280x720 30P");
            } else if (param.equals("2") || param.equalsIgnoreCase("720P60")) {
                param = (isToif ? "720P60" : "1280x720 60P");
            } else if (param.equals("3") || param.equalsIgnoreCase("VGA")) {
                param = (isToif ? "VGA" : "640x480 30P");
            }
        } else if (propName.equals("video_audio")) {
            // Convert audio property values and readable strings
            if (this.hasSoundIndicator) {
                // The "SoundIndicator" menu is available
                if (param.equals("0") || param.equalsIgnoreCase("of") || param.equalsIgnoreCase("off")) {
                    param = (isToif ? "OFF" : "off");
                } else if (param.equals("1") || param.equalsIgnoreCase("on")) {
                    param = (isToif ? "ON" : "on");
                }
            } else {
                // The mute property is used: muted means audio off
                if (param.equals("0") || param.equalsIgnoreCase("on")) {
                    param = (isToif ? "ON" : "off");
                } else if (param.equals("1") || param.equalsIgnoreCase("off")) {
                    param = (isToif ? "OFF" : "on");
                }
            }
        } else if (propName.equals("status")) {
            // Convert capture state values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("standby")) {
                // This branch returns "idle" or "record" whatever the direction, so the status is
                // read-only.
                param = "idle";
            } else if (param.equals("1") || param.equalsIgnoreCase("recording")) {
                param = "record";
            }
        } else if (propName.equals("pip_style")) {
            // Convert PIP style property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("front")) {
                param = (isToif ? "front" : "1T1F");
            } else if (param.equals("1") || param.equalsIgnoreCase("rear")) {
                param = (isToif ? "rear" : "2T2F");
            }
        } else if (propName.equals("parking_monitor")) {
            // Convert parking monitor property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("on")) {
                param = (isToif ? "ON" : "on");
            } else if (param.equals("1") || param.equalsIgnoreCase("off")) {
                param = (isToif ? "OFF" : "off");
            }
        } else if (propName.equals("video_cyclic")) {
            // Convert cyclic recording property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("OFF")) {
                // Other durations are only reformatted for display; "10MIN" becomes "10 min" and
                // is passed to the device unchanged.
                param = (isToif ? "OFF" : "off");
            } else if (param.equals("1")) {
                param = (isToif ? "2MIN" : "2 min");
            } else if (param.equals("2")) {
                param = (isToif ? "3MIN" : "3 min");
            } else if (param.equals("3")) {
                param = (isToif ? "5MIN" : "5 min");
            } else if (param.toLowerCase().contains("min")) {
                if (!isToif) {
                    param = param.toLowerCase().replace(" ", "").replace("min", " min");
                }
            } else if (param.toLowerCase().contains("sec")) {
                if (!isToif) {
                    param = param.toLowerCase().replace(" ", "").replace("sec", " sec");
                }
            }
        } else if (propName.equals("auto_screen_poweroff")) {
            // Convert auto power off property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("OFF")) {
                param = (isToif ? "OFF" : "off");
            } else if (param.equals("1")) {
                param = (isToif ? "15SEC" : "15 sec");
            } else if (param.equals("2")) {
                param = (isToif ? "3MIN" : "3 min");
            } else if (param.equals("3")) {
                param = (isToif ? "5MIN" : "5 min");
            } else if (param.equals("4")) {
                param = (isToif ? "10MIN" : "10 min");
            } else if (param.toLowerCase().contains("min")) {
                if (!isToif) {
                    param = param.toLowerCase().replace(" ", "").replace("min", " min");
                }
            } else if (param.toLowerCase().contains("sec")) {
                if (!isToif) {
                    param = param.toLowerCase().replace(" ", "").replace("sec", " sec");
                }
            }
        } else if (propName.equals("sensor_rotate")) {
            // Convert flip property values and readable strings
            if (param.equals("0") || param.equalsIgnoreCase("normal")) {
                param = (isToif ? "Normal" : "off");
            } else if (param.equals("1") || param.equalsIgnoreCase("upsidedown")) {
                param = (isToif ? "Upsidedown" : "on");
            }
        }
        return param;
    }

    /**
     * Parse CGI entries to a map.
     *
     * @param entries       the list to parse
     * @param isRaw         whether to create a map with actual names
     * @param allowEmpty    whether an empty value is allowed
     * @param expectedNames the names expected
     * @return a map containing the results of parsing the entries
     */
    private HashMap<String, Object> parseResponse(ArrayList<CgiEntry> entries, boolean isRaw, boolean allowEmpty, String... expectedNames) {
        // Success by default
        HashMap<String, Object> result = dispatchCommand(0);

        // A reply with no FNCgiErrorCode entry is treated as unsupported (-2), even if values were
        // present.
        boolean parsed = false;
        for (CgiEntry en : entries) {
            if (en.name.equals("FNCgiErrorCode")) {
                // Check the error code
                parsed = true;
                int errorCode = this.parseErrorCode(en.value);
                if (errorCode != 0) {
                    // Return the error
                    result = dispatchCommand(errorCode);
                    break;
                }
            } else {
                // Extract the name and value
                String name = en.name;
                String value = en.value;

                // Names match by prefix, and only the first matching prefix counts for each entry.
                for (String eps : expectedNames) {
                    // Match with one of the expected names
                    if (name.startsWith(eps)) {
                        if (isRaw) {
                            // Return all original results
                            if (allowEmpty || !value.equals("")) {
                                // Skip empty values unless allowed
                                result.put(name, value);
                            }
                            break;
                        } else {
                            // Get the general property name
                            String deviceName = this.getDeviceName(name);
                            // Outside raw mode, entries whose general name was never registered in
                            // propertyMap by loadCameraInfo are dropped.
                            if (this.propertyMap.containsKey(deviceName)) {
                                // Translate the value to the readable string
                                String processedValue = this.makeKey(deviceName, value);
                                // Reading these values also refreshes the cached record and audio
                                // states that notification handling compares against.
                                if (deviceName.equals("status")) {
                                    // Record status found
                                    this.recordStatus = processedValue;
                                } else if (deviceName.equals("video_audio")) {
                                    // Video audio found
                                    this.audioStatus = processedValue;
                                }
                                result.put(deviceName, processedValue);
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (!parsed) {
            // Couldn't find any entry for error code
            result = dispatchCommand(-2);
        }
        return result;
    }

    /**
     * Fetch all camera settings.
     *
     * @param useFw   whether to return the raw device property names and values
     * @param timeout the timeout
     * @return a map containing all camera settings.
     */
    private HashMap<String, Object> fetchAllSettings(boolean useFw, int timeout) {
        // Success by default
        HashMap<String, Object> result = dispatchCommand(0);
        CgiResponse msg;
        HashMap<String, Object> subResult;

        if (useFw) {
            // Device info
            msg = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "get", "Vendor.DeviceInfo.*"), timeout);
            if (msg.errorCode != 0) {
                // Error found
                return msg.toMap();
            }
            subResult = this.parseResponse(msg.entries, true, false, "Vendor.DeviceInfo.");
            // Device info is optional; a failed parse is ignored here, while Preview, Menu and Net
            // failures end the fetch.
            if (subResult.get("errorCode").equals(0)) {
                // Device info is optional
                result.putAll(subResult);
            }
        }

        // Stream status and RTSP channel
        msg = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "get", "Camera.Preview.*"), timeout);
        if (msg.errorCode != 0) {
            // Error found
            return msg.toMap();
        }
        subResult = this.parseResponse(msg.entries, useFw, false, "Camera.Preview.MJPEG.status.", "Camera.Preview.RTSP.av", "Camera.Preview.RTSP.channel", "Camera.Preview.Source.1.Camid");
        if (!subResult.get("errorCode").equals(0)) {
            // Failed to get parameters
            return subResult;
        }
        result.putAll(subResult);

        // AIT menu settings
        msg = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "get", "Camera.Menu.*"), timeout);
        if (msg.errorCode != 0) {
            // Error found
            return msg.toMap();
        }
        subResult = this.parseResponse(msg.entries, useFw, false, "Camera.Menu.");
        if (!subResult.get("errorCode").equals(0)) {
            // Failed to get parameters
            return subResult;
        }
        result.putAll(subResult);

        // Time settings
        msg = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "get", "TimeSettings"), timeout);
        if (msg.errorCode != 0) {
            // Error found
            return msg.toMap();
        }
        // Time and factory reset are read with allowEmpty, since their values may be empty, and a
        // parse failure there is ignored.
        subResult = this.parseResponse(msg.entries, useFw, true, "TimeSettings");
        if (subResult.get("errorCode").equals(0)) {
            result.putAll(subResult);
        }

        // Factory reset
        msg = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "get", "FactoryReset"), timeout);
        if (msg.errorCode != 0) {
            // Error found
            return msg.toMap();
        }
        subResult = this.parseResponse(msg.entries, useFw, true, "FactoryReset");
        if (subResult.get("errorCode").equals(0)) {
            result.putAll(subResult);
        }

        // Network settings
        msg = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "get", "Net.*"), timeout);
        if (msg.errorCode != 0) {
            // Error found
            return msg.toMap();
        }
        subResult = this.parseResponse(msg.entries, useFw, false, "Net.WIFI_AP.SSID", "Net.WIFI_AP.CryptoKey", "Net.Dev.1.Type");
        if (!subResult.get("errorCode").equals(0)) {
            // Failed to get parameters
            return subResult;
        }
        result.putAll(subResult);

        // Merge Wi-Fi data
        Object wifiName, wifiPassword;
        if (useFw) {
            wifiName = result.get("Net.WIFI_AP.SSID");
            wifiPassword = result.get("Net.WIFI_AP.CryptoKey");
        } else {
            wifiName = result.get("wifi_ssid");
            wifiPassword = result.get("wifi_password");
        }
        // The combined "wifi" value is "ssid|password", the same format fetchByNameAndValueFlag
        // expects when setting it.
        if ((wifiName != null) && (wifiPassword != null)) {
            // Merge Wi-Fi data
            result.put("wifi", wifiName + "|" + wifiPassword);
        }

        // "wifi_reconnect" is offered whenever a Wi-Fi mode entry exists; it is set-only and reads
        // as empty.
        if (result.containsKey("Net.Dev.1.Type")) {
            // Wi-Fi mode found
            result.put("wifi_reconnect", "");
        }

        // In the translated pass, properties that are only set or come from separate queries are
        // added by hand so they show up in settinginfos.
        if (!useFw) {
            if (!result.containsKey("format")) {
                // Format is always available
                result.put("format", "");
            }

            if (this.fwGX1 && !result.containsKey("file_protect")) {
                // Lock all files
                result.put("file_protect", "");
            }

            if (this.fwGX1 && !result.containsKey("card_status")) {
                // Query the card status
                HashMap<String, Object> getCard = this.getConfigByName("card_status", timeout);
                if (getCard.get("errorCode").equals(0)) {
                    // Set the value
                    result.put("card_status", getCard.get("param"));
                }
            }

            if (this.fwVer119 || this.fwVer12) {
                if (!result.containsKey("sensor_rotate")) {
                    // Query the flip setting
                    HashMap<String, Object> getFlip = this.getConfigByName("sensor_rotate", timeout);
                    if (getFlip.get("errorCode").equals(0)) {
                        // Set the value
                        result.put("sensor_rotate", getFlip.get("param"));
                    }
                }
            }

            if (this.fwVer12 || this.fwGX1) {
                if (!result.containsKey("pip_style")) {
                    // Query the PIP style
                    HashMap<String, Object> getPIP = this.getConfigByName("pip_style", timeout);
                    if (getPIP.get("errorCode").equals(0)) {
                        // Set the value
                        result.put("pip_style", getPIP.get("param"));
                    }
                }
            }

            // Fill device mode info
            this.fillModeInfo(result, timeout);
        }
        return result;
    }

    /**
     * Reset data in the cache and various states.
     */
    private void resetState() {

        // These caches and firmware flags are only valid for one connection; each connect and
        // disconnect rebuilds them.
        this.propertyMap.clear();
        this.valueMap.clear();
        this.optionsMap.clear();
        this.permissionMap.clear();
        this.limitLengthMap.clear();
        this.limitCharMap.clear();
        this.uiModeSupported.clear();

        // Reset the state used in statemachine
        this.liveUrl = null;
        this.rtspChannel = 0;
        this.currentMode = null;
        this.recordStatus = null;
        this.audioStatus = null;

        this.hasSd1 = false;
        this.hasSoundIndicator = false;
        this.fwVer119 = false;
        this.fwVer12 = false;
        this.fwGX1 = false;
    }

    /**
     * Dispatch the given status to the listener.
     *
     * @param status the AIT state to dispatch
     * @param param  the parameter to carry along with the status
     * @param force  whether to force the status to be dispatched
     */
    private void dispatchNotification(int status, String param, boolean force) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (param != null) {
            map.put("param", param);
        }

        // Forced dispatch skips the parsing below; this is how derived events (19, 20, 38, 39,
        // 45-47, 59) reach the listener without being parsed again.
        if (force) {
            // Dispatch directly
            if (this.connected && (this.listener != null)) {
                this.listener.onStatusChanged(status, map);
            }
            return;
        }

        // Notify the pending waiter
        SyncLatch pw = this.pendingModeWait;
        boolean notified = false;
        if (this.uiModeNotify && (pw != null)) {
            // Wait for UIMode
            if (param != null && param.toUpperCase().contains("UIMODE=")) {
                // The expected word is held in the latch; a UIMODE in any other mode fails the
                // wait with -29.
                if (param.toUpperCase().contains("UIMODE=" + pw.getResult())) {
                    pw.succeed();
                } else {
                    pw.setResult(-29);
                    pw.fail();
                }
                notified = true;
            }
        }

        if (param != null) {
            // Compare in upper case
            String upperParam = param.toUpperCase();

            // A mode change seen in a notification that did not settle a pending wait switches the
            // local mode and forces dispatch; currentMode must already be known, so before
            // loadCameraInfo sets it nothing is switched.
            if (!notified && (this.currentMode != null) && (!this.currentMode.equals("video")) && upperParam.contains("UIMODE=VIDEO")) {
                // Switch to video mode
                this.clearHeartbeat();
                this.currentMode = "video";
                this.dispatchNotification(46, param, true);
                force = true;
            } else if (!notified && (this.currentMode != null) && (!this.currentMode.equals("photo")) && upperParam.contains("UIMODE=CAMERA")) {
                // Switch to photo mode
                this.clearHeartbeat();
                this.currentMode = "photo";
                this.dispatchNotification(45, param, true);
                force = true;
            } else if (!notified && (this.currentMode != null) && (!this.currentMode.equals("playback")) && upperParam.contains("UIMODE=PLAYBACK")) {
                // Switch to playback mode
                this.startPlaybackHeartbeat(false, 10000);
                this.currentMode = "playback";
                this.dispatchNotification(47, param, true);
                force = true;
            }

            // Record and audio transitions fire only from a known prior state, so the first
            // notification after connecting only forwards the raw message.
            if ((this.recordStatus != null) && this.recordStatus.equals("record") && upperParam.contains("RECORDING=NO")) {
                // Recording stops
                this.recordStatus = "idle";
                this.dispatchNotification(20, param, true);
                force = true;
            } else if ((this.recordStatus != null) && this.recordStatus.equals("idle") && upperParam.contains("RECORDING=YES")) {
                // Recording starts
                this.recordStatus = "record";
                this.dispatchNotification(19, param, true);
                force = true;
            }

            if ((this.audioStatus != null) && this.audioStatus.equals("off") && upperParam.contains("MUTE=NO")) {
                // Audio turned on
                this.audioStatus = "on";
                this.dispatchNotification(38, param, true);
                force = true;
            } else if ((this.audioStatus != null) && this.audioStatus.equals("on") && upperParam.contains("MUTE=YES")) {
                // Audio turned off
                this.audioStatus = "off";
                this.dispatchNotification(39, param, true);
                force = true;
            }
        }

        // The raw notification is forwarded only when no derived status was dispatched for it.
        if (!force) {
            // Forward the raw notification
            if (this.connected && (this.listener != null)) {
                this.listener.onStatusChanged(status, map);
            }
        }
    }

    /**
     * Fill UI mode support states to the result.
     *
     * @param result  the information to return
     * @param timeout the timeout
     */
    private void fillModeInfo(HashMap<String, Object> result, int timeout) {
        // Mode info is added only if some mode can be switched (or on 1.2.x firmware); otherwise
        // no "mode" setting is offered.
        boolean modeSupported = false;
        for (boolean supported : this.uiModeSupported.values()) {
            if (supported) {
                // One mode is supported at least
                modeSupported = true;
                break;
            }
        }

        if (modeSupported || this.fwVer12) {
            Object object;
            if (((object = result.get("Camera.Menu.Playback")) != null) && object.toString().equalsIgnoreCase("running")) {
                // Playback mode is in progress
                this.currentMode = "playback";
                result.put("mode", this.currentMode);
            } else if (((object = result.get("Camera.Menu.UIMode")) != null) && object.toString().equalsIgnoreCase("playback")) {
                // Playback mode is in progress
                this.currentMode = "playback";
                result.put("mode", this.currentMode);
            } else if (((object = result.get("Camera.Menu.UIMode")) != null) && object.toString().equalsIgnoreCase("camera")) {
                // Photo mode is in progress
                this.currentMode = "photo";
                result.put("mode", this.currentMode);
            } else if (((object = result.get("Camera.Menu.UIMode")) != null) && object.toString().equalsIgnoreCase("video") || (this.currentMode == null)) {
                // Video mode is in progress
                this.currentMode = "video";
                result.put("mode", this.currentMode);
            } else {
                // Keep the known mode
                result.put("mode", this.currentMode);
            }

            // Options are the supported mode names with ';' after each, such as
            // "video;photo;playback;", in HashMap order.
            String options = "";
            for (String op : this.uiModeSupported.keySet()) {
                options += op + ";";
            }

            this.optionsMap.put("mode", options);
            this.permissionMap.put("mode", "settable");
        }
    }

    /**
     * Convert a property value to its readable string.
     *
     * @param name  property name
     * @param value the property value
     * @return the readable string
     */
    @Override
    protected String makeKey(String name, String value) {
        return this.translateValue(name, value, false);
    }

    /**
     * Convert from the readable value to the device property value.
     *
     * @param name  the general property name
     * @param value the readable value
     * @return the device property value
     */
    private String lookupValueLabel(String name, String value) {
        String key = name + "," + value;
        if (this.valueMap.containsKey(key)) {
            // Get the device value
            value = this.valueMap.get(key);
        }
        return value;
    }

    /**
     * Convert the general property name to the device property name.
     *
     * @param genericName the general property name
     * @return the device property name
     */
    private String lookupPropertyName(String genericName) {
        String devicePropertyName = this.propertyMap.get(genericName);
        if (devicePropertyName == null) {
            // Use the given name
            devicePropertyName = genericName;
        }
        return devicePropertyName;
    }

    /**
     * Clear the heartbeat.
     */
    private synchronized void clearHeartbeat() {
        this.heartbeatThread = null;
    }

    /**
     * Start sending the playback heartbeat.
     *
     * @param sendNow sending the heartbeat now
     * @param timeout the timeout
     */
    private synchronized void startPlaybackHeartbeat(final boolean sendNow, final int timeout) {
        // Assigning a new thread makes any earlier heartbeat thread exit at its next check, since
        // it no longer equals heartbeatThread.
        this.heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (sendNow) {
                    // Send the playback heartbeat
                    httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Playback", "heartbeat"), timeout);
                }

                try {
                    // The first heartbeat (without sendNow) or the next one comes 15 s later; the
                    // interrupt is only logged and the loop goes on.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The thread stops when it is replaced or cleared (clearHeartbeat sets the field
                // to null), when cancelled, when the mode query fails, or when the device has left
                // playback.
                while (!cancelled && (heartbeatThread != null) && heartbeatThread.equals(Thread.currentThread())) {
                    // Refresh the current UI mode
                    HashMap<String, Object> modeState = getConfigByName("mode", timeout);
                    if (!modeState.get("errorCode").equals(0)) {
                        // Failed to get the mode
                        break;
                    }

                    Object uiMode = modeState.get("param");
                    // getConfigByName("mode") reports playback as video unless
                    // Camera.Menu.Playback reads "running", so "video" here can also mean that
                    // state could not be read.
                    if (uiMode.equals("video")) {
                        // Switch to Video mode if detected UIMODE=VIDEO
                        currentMode = "video";
                        dispatchNotification(46, null, true);
                        break;
                    } else if (uiMode.equals("photo")) {
                        // Switch to Photo mode if detected UIMODE=CAMERA
                        currentMode = "photo";
                        dispatchNotification(45, null, true);
                        break;
                    }

                    // Send the playback heartbeat
                    httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Playback", "heartbeat"), timeout);

                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        this.heartbeatThread.start();
    }

    /**
     * Map the AIT error code to the general error code.
     *
     * @param property  the property
     * @param errorCode the error code
     * @return the general error code.
     */
    private int mapErrorCode(String property, String errorCode) {
        // No error code field means the reply could not be used (-6); unknown or non-numeric codes
        // map to -1.
        if (errorCode == null) {
            // Invalid result
            return -6;
        }

        try {
            switch (Integer.parseInt(errorCode)) {
                case 0:
                    // Success
                    return 0;

                case 701:
                case 703:
                    return -5;

                // Error 709 means unsupported (-2) only for pip_style; for other properties it
                // means busy (-30).
                case 709:
                    if ((property != null) && property.equals("pip_style")) {
                        return -2;
                    }
                    return -30;

                // parseErrorCode maps 719 to -9, which getConfigByName("card_status") reads as a
                // full card.
                case 719:
                    // Card is full
                    return -9;

                case 722:
                    return -30;

                case 723:
                    return -10;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Parse the error code contained in the CGI entry.
     *
     * @param errorCode the error code string
     * @return the integer error code
     */
    private int parseErrorCode(String errorCode) {
        // Map to the general error code
        return this.mapErrorCode(null, errorCode);
    }

    /**
     * Modify list property by adding ".List" to the previous level.
     *
     * @param key the key to process
     * @return the new key
     */
    private String siblingListKey(String key) {
        String result = key;
        // "Camera.Menu.AWB" becomes "Camera.Menu.List.AWB"; a key without an inner dot is returned
        // as it is.
        int pos = key.lastIndexOf(".");
        if (pos > 0) {
            String list = ".List";
            result = key.substring(0, pos) + list + key.substring(pos);
        }
        return result;
    }

    /**
     * Start the notification listener.
     */
    private void startNotificationListener() {
        // Reset the previous notification
        this.lastNotification = null;
        this.notifyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends once stopNotificationListener sets notifyThread to null or a new
                // listener replaces it; the thread compares itself with the field instead of using
                // a flag.
                while ((notifyThread != null) && notifyThread.equals(Thread.currentThread())) {
                    try {
                        // Each pass binds port 49142 anew; if the bind or a receive fails, the
                        // finally block closes the socket and the outer loop retries after one
                        // second until notifyThread is cleared.
                        DatagramSocket socket = new DatagramSocket(49142);
                        notifySocket = socket;

                        socket.setBroadcast(true);
                        byte[] buf = new byte[4096];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);

                        while ((notifyThread != null) && notifyThread.equals(Thread.currentThread())) {
                            // The length must be reset before each receive, or the packet stays
                            // capped at the size of the previous datagram.
                            packet.setLength(buf.length);
                            socket.receive(packet);
                            String msg = new String(packet.getData(), packet.getOffset(), packet.getLength());
                            // Identical consecutive datagrams are dropped, so a notification
                            // repeated by the device is dispatched only once until a different one
                            // arrives.
                            if ((lastNotification == null) || !lastNotification.equals(msg)) {
                                // Dispatch the new notification
                                Logger.e("FNAitControl", "notification: " + msg);
                                lastNotification = msg;
                                dispatchNotification(0, msg, false);
                            }
                        }
                    } catch (IOException e) {
                        // Socket failed or closed
                        if (e instanceof BindException) {
                            e.printStackTrace();
                        }
                    } finally {
                        // Close the socket
                        closeNotificationSocket();
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        this.notifyThread.start();
    }

    /**
     * Stop the notification listener.
     */
    private void stopNotificationListener() {
        Thread thread = this.notifyThread;
        this.notifyThread = null;
        if (thread != null) {
            // Stop the thread
            thread.interrupt();
        }
        // Close the socket
        closeNotificationSocket();
    }

    /**
     * Close the notification socket.
     */
    private synchronized void closeNotificationSocket() {
        DatagramSocket socket = this.notifySocket;
        this.notifySocket = null;
        if (socket != null) {
            // Close the socket
            socket.close();
        }
    }

    /**
     * Send an HTTP GET request to the specified URL.
     *
     * @param url     the url
     * @param timeout the timeout
     * @return the reception buffer of the request
     */
    private CgiResponse httpGet(String url, int timeout) {
        CgiResponse result;
        // Checked both before and after the blocking send, so a disconnect during the request
        // gives -26 instead of a stale reply.
        if (this.cancelled) {
            // Already cancelled
            result = new CgiResponse(-26, new Object[0]);
        } else {
            // Create the query
            CommandMessage resp = this.httpClient.send(new CommandMessage(url), (timeout == -1) ? 10000 : timeout);

            // Check whether cancelled meanwhile
            if (this.cancelled) {
                // Already cancelled
                result = new CgiResponse(-26, new Object[0]);
            } else {
                // Parse the results
                result = new CgiResponse(resp);
            }
        }
        return result;
    }

    /**
     * Load AIT device data to cache for later use.
     *
     * @param timeout the timeout
     * @return the result
     */
    private HashMap<String, Object> loadCameraInfo(int timeout) {
        // Clear the cache and reset states
        this.resetState();

        // Success by default
        HashMap<String, Object> result = dispatchCommand(0);

        // Platform related info
        result.put("platform", "ait");
        result.put("chip", "AIT");
        result.put("api_ver", "1.0.0");
        result.put("model", "AIT");
        result.put("brand", "AIT");
        result.put("root_path", "/DCIM/");
        result.put("sdk_ver", "v1.8.3.000001000");

        // Fetch raw settings
        HashMap<String, Object> fwSettings = this.fetchAllSettings(true, timeout);
        // Nothing else starts unless the raw fetch succeeds; the notification listener starts only
        // after it.
        if (fwSettings.get("errorCode").equals(0)) {
            // Remove the error code field
            fwSettings.remove("errorCode");

            // Remove the recording time
            fwSettings.remove("Camera.Preview.MJPEG.status.recordtime");

            // Start the notification listener
            this.startNotificationListener();

            // Extract version info
            Object version = fwSettings.get("Camera.Menu.FWversion");
            if (version != null) {
                this.fwVer119 = version.toString().startsWith("Ver1.19");
                // "Ver1.2" also matches "Ver1.2x" prefixes, while "Ver1.19" does not match
                // "Ver1.2", so the two flags stay apart.
                this.fwVer12 = version.toString().startsWith("Ver1.2");
                this.fwGX1 = version.toString().startsWith("GX1_V") || version.toString().startsWith("GX1_PX_V");
                result.put("fw_ver", version);

                // Remove the firmware version
                fwSettings.remove("Camera.Menu.FWversion");
            }
            if (this.fwVer119 || this.fwVer12 || this.fwGX1) {
                // Modify root path
                result.put("root_path", "/");
            }

            // Extract SN info
            Object sn = fwSettings.get("Camera.Menu.IsStreaming");
            // The SN is read from the IsStreaming entry only when its value holds exactly one
            // underscore.
            if ((sn != null) && (sn.toString().split("_").length == 2)) {
                // Prepend "BLMD2EB" to get the SN
                result.put("sn", "BLMD2EB" + sn);

                // Remove the SN
                fwSettings.remove("Camera.Menu.IsStreaming");
            }

            // Get RTSP live URL
            Object av = fwSettings.get("Camera.Preview.RTSP.channel");
            // A channel entry takes precedence and gives a full live URL; otherwise the numeric
            // "av" value chooses a URL in getConfig.
            if (av != null) {
                // Build the URL from the channel
                this.liveUrl = "rtsp://" + this.host + "/liveRTSP/" + av.toString();
            } else if ((av = fwSettings.get("Camera.Preview.RTSP.av")) != null) {
                // A non-numeric "av" value throws NumberFormatException out of this method.
                this.rtspChannel = Integer.parseInt(av.toString());
            }

            // Check SD1 existence
            this.hasSd1 = (fwSettings.get("Camera.Menu.SD1") != null);

            // Detect sound control
            this.hasSoundIndicator = (fwSettings.get("Camera.Menu.SoundIndicator") != null);
            // With SoundIndicator present, video_audio maps to that menu instead of mute; dropping
            // mute stops the two from overwriting each other's mapping.
            if (this.hasSoundIndicator) {
                // "SoundIndicator" found
                fwSettings.remove("Camera.Preview.MJPEG.status.mute");
            }

            // Add properties
            this.propertyMap.put("format", "");
            this.optionsMap.put("format", "");
            this.permissionMap.put("format", "setonly");
            if (this.fwGX1) {
                this.propertyMap.put("file_protect", "");
                this.optionsMap.put("file_protect", "");
                this.permissionMap.put("file_protect", "setonly");

                this.propertyMap.put("card_status", "");
                this.optionsMap.put("card_status", "inserted;full;");
                this.permissionMap.put("card_status", "readonly");
            }
            if (this.fwVer119 || this.fwVer12) {
                // sensor_rotate
                this.propertyMap.put("sensor_rotate", "Camera.Menu.UpsideDown");

                // Create the default values
                String options = "";
                for (int v = 0; v <= 1; v++) {
                    // Use combo box to cover the range
                    String pf = translateValue("sensor_rotate", String.valueOf(v), true);
                    String val = translateValue("sensor_rotate", String.valueOf(v), false);
                    String key = "sensor_rotate," + val;

                    // Remember the properties
                    this.valueMap.put(key, pf);
                    options += val + ";";
                }
                this.optionsMap.put("sensor_rotate", options);
                this.permissionMap.put("sensor_rotate", "settable");
            }
            if (this.fwVer12 || this.fwGX1) {
                // pip_style
                this.propertyMap.put("pip_style", "Camera.Preview.Source.1.Camid");

                // Create the default values
                String options = "";
                for (int v = 0; v <= 1; v++) {
                    // Use combo box to cover the range
                    String pf = translateValue("pip_style", String.valueOf(v), true);
                    String val = translateValue("pip_style", String.valueOf(v), false);
                    String key = "pip_style," + val;

                    // Remember the properties
                    this.valueMap.put(key, pf);
                    options += val + ";";
                }
                this.optionsMap.put("pip_style", options);
                this.permissionMap.put("pip_style", "settable");
            }

            // Process the device settings
            for (Map.Entry<String, Object> en : fwSettings.entrySet()) {
                String key = en.getKey();
                String value = en.getValue().toString();

                // Lookup device name
                String deviceName = this.getDeviceName(key);

                // On these firmwares these menus are left out of the cache, so they are not
                // offered as settings, except the two added by hand above.
                if ((this.fwVer119 || this.fwVer12 || this.fwGX1) && (deviceName.equals("wb") || deviceName.equals("ev") || deviceName.equals("light_frequency") || deviceName.equals("photo_resolution") || deviceName.equals("video_motion_det") || deviceName.equals("video_resolution") || deviceName.equals("pip_style") || deviceName.equals("parking_monitor") || deviceName.equals("auto_screen_poweroff") || deviceName.equals("sensor_rotate"))) {
                    // Skip these menus on these firmwares
                    continue;
                }

                // propertyMap goes from general name to device name; a key with no translation
                // maps to itself.
                this.propertyMap.put(deviceName, key);
                if (deviceName.equals("wb")) {
                    // AWB found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    // Without a device list, all known indices are offered; "wb" covers 0..6,
                    // giving "auto;daylight;...;incandescent;".
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 6; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("ev")) {
                    // EV found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 12; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("light_frequency")) {
                    // Frequency found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 1; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("photo_resolution")) {
                    // Photo resolution found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 7; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("video_motion_det")) {
                    // Motion detection found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 3; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("video_resolution")) {
                    // Video resolution found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 3; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("video_audio")) {
                    // Audio found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 1; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("status")) {
                    // Capture state found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 1; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "readonly");
                } else if (deviceName.equals("wifi_ssid")) {
                    // Properties of the actual "wifi_ssid"
                    this.optionsMap.put(deviceName, "");
                    this.permissionMap.put(deviceName, "settable");
                    this.limitLengthMap.put(deviceName, "1-32");
                    this.limitCharMap.put(deviceName, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
                } else if (deviceName.equals("wifi_password")) {
                    // Properties of the actual "wifi_password"
                    this.optionsMap.put(deviceName, "");
                    this.permissionMap.put(deviceName, "settable");
                    this.limitLengthMap.put(deviceName, "8-32");
                    this.limitCharMap.put(deviceName, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                } else if (deviceName.equals("wifi")) {
                    // Properties of the actual "wifi"
                    this.optionsMap.put(deviceName, "ssid|password");
                    this.permissionMap.put(deviceName, "settable");
                    this.limitLengthMap.put(deviceName, "1-32|8-32");
                    this.limitCharMap.put(deviceName, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                } else if (deviceName.equals("wifi_reconnect")) {
                    // Properties of the actual "wifi_reconnect"
                    this.optionsMap.put(deviceName, "");
                    this.permissionMap.put(deviceName, "setonly");
                } else if (key.startsWith("Vendor.DeviceInfo.")) {
                    // Add devices info
                    String deviceInfo = key.replace("Vendor.DeviceInfo.", "");

                    // Not predefined parameters
                    if (!deviceInfo.equals("platform") && !deviceInfo.equals("sdk_ver")) {
                        result.put(deviceInfo, value);
                    }
                } else if (deviceName.equals("pip_style")) {
                    // PIP style found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 1; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("parking_monitor")) {
                    // Parking monitor found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 1; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("video_cyclic")) {
                    // Cyclic recording found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        String[] vals = null;
                        if (this.fwVer119 || this.fwVer12) {
                            vals = new String[]{"1MIN", "2MIN", "3MIN", "5MIN"};
                        } else if (this.fwGX1) {
                            vals = new String[]{"2MIN", "3MIN", "5MIN"};
                        } else {
                            // Use combo box to cover the range
                            vals = new String[]{"0", "1", "2", "3"};
                        }

                        for (String val : vals) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, val, true);
                            val = this.translateValue(deviceName, val, false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("auto_screen_poweroff")) {
                    // Auto power off found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 4; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("sensor_rotate")) {
                    // Flip found
                    String key2 = this.siblingListKey(key);
                    Object values = fwSettings.get(key2);

                    // Create the default values
                    String options = "";
                    if (values == null) {
                        // No options found
                        for (int v = 0; v <= 1; v++) {
                            // Use combo box to cover the range
                            String pf = this.translateValue(deviceName, String.valueOf(v), true);
                            String val = this.translateValue(deviceName, String.valueOf(v), false);
                            key2 = deviceName + "," + val;

                            // Remember the properties
                            this.valueMap.put(key2, pf);
                            options += val + ";";
                        }
                    } else {
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                    this.permissionMap.put(deviceName, "settable");
                } else if (deviceName.equals("camera_clock")) {
                    this.optionsMap.put(deviceName, "yyyy-MM-dd HH:mm:ss");
                    this.permissionMap.put(deviceName, "setonly");
                } else if (deviceName.equals("camera_reset")) {
                    this.optionsMap.put(deviceName, "");
                    this.permissionMap.put(deviceName, "setonly");
                } else {
                    // UI mode support flags are set here; an explicit list only ever marks modes
                    // true.
                    if (key.equals("Camera.Menu.UIMode")) {
                        // Process UI mode
                        Object values = fwSettings.get(this.siblingListKey(key));
                        if (values != null) {
                            String[] items = values.toString().split(",");
                            for (String it : items) {
                                if (it.equalsIgnoreCase("video")) {
                                    // Set list-based support flags
                                    this.uiModeSupported.put("video", true);
                                } else if (it.equalsIgnoreCase("camera")) {
                                    // Set list-based support flags
                                    this.uiModeSupported.put("photo", true);
                                }
                            }
                        } else {
                            // No mode list: mark the modes as not switchable
                            this.uiModeSupported.put("video", false);
                            if (!this.fwVer12) {
                                this.uiModeSupported.put("photo", false);
                            }
                            if (!this.uiModeSupported.containsKey("playback")) {
                                this.uiModeSupported.put("playback", this.fwGX1);
                            }
                        }
                    } else if (key.equals("Camera.Menu.Playback")) {
                        // The device supports playback
                        this.playbackSeen = true;
                        this.uiModeSupported.put("playback", true);
                    } else if (key.equals("Camera.Menu.UIMode.Notify")) {
                        // Whether UI mode changes are notified
                        this.uiModeNotify = value.equals("1");
                    }

                    // Create the default values
                    String options = "";

                    Object values = fwSettings.get(this.siblingListKey(key));
                    if (values != null) {
                        // Custom handling for the default list
                        String[] items = values.toString().split(",");
                        for (String it : items) {
                            if (!it.equals("")) {
                                // Not empty items
                                String pf = this.translateValue(deviceName, it, true);
                                String val = this.translateValue(deviceName, it, false);

                                // Remember the properties
                                this.valueMap.put(deviceName + "," + val, pf);
                                options += val + ";";
                            }
                        }
                    }
                    this.optionsMap.put(deviceName, options);
                }
            }

            // Fetch translated settings
            HashMap<String, Object> settings = this.fetchAllSettings(false, timeout);
            // Options and permissions come from the maps the raw pass filled; a setting without
            // options gets a null "options" entry.
            if (settings.get("errorCode").equals(0)) {
                settings.remove("errorCode");

                // Create the list of settings info
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                for (String type : settings.keySet()) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("type", type);
                    map.put("param", settings.get(type));
                    map.put("options", this.optionsMap.get(type));
                    String permission = this.permissionMap.get(type);
                    if (permission != null) {
                        // Permission found
                        map.put("permission", permission);
                    }
                    String limitLength = this.limitLengthMap.get(type);
                    if (limitLength != null) {
                        // Length limit found
                        map.put("limit_length", limitLength);
                    }
                    String limitChar = this.limitCharMap.get(type);
                    if (limitChar != null) {
                        // Character limit found
                        map.put("limit_character", limitChar);
                    }
                    // Add the map to the list
                    list.add(map);
                }

                // Return the result
                result.put("settinginfos", list);

                // Start the heartbeat if we're in playback mode
                Object mode = settings.get("mode");
                // If the camera is already in playback, the heartbeat starts and sends one packet
                // at once.
                if ((mode != null) && (mode.equals("playback"))) {
                    this.startPlaybackHeartbeat(true, timeout);
                }
            } else {
                result = settings;
            }
        } else {
            result = fwSettings;
        }

        return result;
    }

    /**
     * Disconnect from the device and stop everything.
     *
     * @param timeout the timeout
     * @return the result
     */
    @Override
    public HashMap<String, Object> getResult(int timeout) {
        // Cancel all file downloads
        this.fileDownloader.cancelMatching(null, null, null, false, true);

        // Cancel all thumbnail downloads
        this.thumbDownloader.cancelMatching(null, null, null, false, true);

        // Cancel the current HTTP GET
        this.cancelled = true;

        // Cancel the query
        this.httpClient.cancel();

        // Stop the notification listener
        this.stopNotificationListener();

        // Reset the state
        this.resetState();

        return dispatchCommand(0);
    }

    /**
     * List the files of the specified folder.
     *
     * @param type    the folder, optionally prefixed with the command and "|"
     * @param timeout the timeout
     * @return the list of files
     */
    @Override
    protected HashMap<String, Object> fetchByName(String type, int timeout) {
        if (type == null) {
            // Invalid param
            return dispatchCommand(-5);
        }

        // On these firmwares the root lists fixed folders with a placeholder date instead of
        // asking the device.
        if ((this.fwVer119 || this.fwVer12 || this.fwGX1) && type.equals("/")) {
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

            HashMap<String, Object> folderEntry = new HashMap<String, Object>();
            folderEntry.put("name", "DCIM/");
            folderEntry.put("path", "/DCIM/");
            folderEntry.put("date", "2018-01-01 00:00:00");
            folderEntry.put("size", "0");
            list.add(folderEntry);

            folderEntry = new HashMap<String, Object>();
            folderEntry.put("name", "Lock/");
            folderEntry.put("path", "/Lock/");
            folderEntry.put("date", "2018-01-01 00:00:00");
            folderEntry.put("size", "0");
            list.add(folderEntry);

            folderEntry = new HashMap<String, Object>();
            folderEntry.put("name", "Photo/");
            folderEntry.put("path", "/Photo/");
            folderEntry.put("date", "2018-01-01 00:00:00");
            folderEntry.put("size", "0");
            list.add(folderEntry);

            if (this.fwVer119 || this.fwVer12) {
                folderEntry = new HashMap<String, Object>();
                folderEntry.put("name", "Backup/");
                folderEntry.put("path", "/Backup/");
                folderEntry.put("date", "2018-01-01 00:00:00");
                folderEntry.put("size", "0");
                list.add(folderEntry);
            }

            return dispatchCommand(0, "param", list);
        }

        // Create the list of file info
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        // Parse parameters
        String[] subs = null;
        // A bare folder lists both "reardir" and "dir" through one recursive call each, and any
        // failure aborts the whole listing.
        if (!type.contains("|") || ((subs = type.split("\\|")).length != 2)) {
            // Invoke 'reardir' and 'dir' respectively
            HashMap<String, Object> result = this.fetchByName("reardir|" + type, timeout);
            if (!result.get("errorCode").equals(0)) {
                // Return the error result
                return result;
            }
            list.addAll((ArrayList<HashMap<String, Object>>) result.get("param"));

            result = this.fetchByName("dir|" + type, timeout);
            if (!result.get("errorCode").equals(0)) {
                // Return the error result
                return result;
            }
            list.addAll((ArrayList<HashMap<String, Object>>) result.get("param"));

            // Return the list
            return dispatchCommand(0, "param", list);
        }

        // Start from the first item, 16 items per page
        int page = 0;
        final int pageSize = 16;

        String command = subs[0];

        String folder = subs[1];
        if (folder.startsWith("/")) {
            // Remove the leading slash
            folder = folder.substring(1, folder.length());
        }
        if (folder.endsWith("/")) {
            // Remove the trailing slash
            folder = folder.substring(0, folder.length() - 1);
        }

        // Paths already listed
        ArrayList<String> scannedFiles = new ArrayList<String>();

        // Pages of 16 are requested while a full page came back; after the first request "from" is
        // -1, so the device is asked to continue from where it stopped.
        int fileCount;
        do {
            // Create the query
            CgiResponse msg = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&format=%s&count=%d&from=%d", this.host, command, HttpClient.urlEncode(folder), "all", pageSize, page), timeout);
            if (msg.errorCode != 0) {
                // Return the error message
                return msg.toMap();
            }

            // Create the map containing file info
            HashMap<String, Object> map = null;

            // Create file information
            String path = null;
            String name = null;
            String format = null;
            String attribute = null;
            String resolution = null;
            String framerate = null;
            String duration = null;
            String size = null;

            // Used to determine the exit condition
            fileCount = 0;

            // Process the responses
            for (CgiEntry en : msg.entries) {
                String enName = en.name.toLowerCase();

                if (en.name.equals("FNCgiErrorCode")) {
                    // Check the error code and return if it's NOT zero
                    int errorCode = this.parseErrorCode(en.value);
                    if (errorCode != 0) {
                        // Return the error result
                        return dispatchCommand(errorCode);
                    }
                } else if (enName.endsWith(".file.name")) {
                    // Save the file path temporarily
                    path = en.value;

                    subs = path.split("/");
                    name = subs[subs.length - 1];
                } else if (enName.endsWith(".file.format")) {
                    // Save the file format temporarily
                    format = en.value;
                    resolution = en.attributes.get("size");
                    framerate = en.attributes.get("fps");
                    duration = en.attributes.get("time");
                } else if (enName.endsWith(".file.size")) {
                    // Save the file size temporarily
                    size = en.value;
                } else if (enName.endsWith(".file.attr")) {
                    // Save the file attribute temporarily
                    attribute = en.value;
                } else if (enName.endsWith(".file.time")) {
                    // Save the file time temporarily
                    String fileTime = en.value;

                    // Files already seen on an earlier page or in this reply are skipped;
                    // fileCount is still only counted for new entries.
                    if ((path != null) && scannedFiles.contains(path)) {
                        // The same file exist
                        continue;
                    }

                    // Entries without name, format, size or attribute are dropped silently; the
                    // ".file.time" field ends each record.
                    if ((path != null) && (name != null) && (format != null) && (size != null) && (attribute != null)) {
                        // Remember the listed file
                        scannedFiles.add(path);

                        // Generate the map containing file info
                        map = new HashMap<String, Object>();
                        map.put("name", name);
                        map.put("path", path);
                        map.put("date", fileTime);
                        map.put("size", size);

                        if (attribute.equals("R")) {
                            // Get readonly file attribute
                            map.put("permission", "readonly");
                        }

                        if (resolution != null) {
                            // Add resolution info
                            map.put("resolution", resolution);
                        }

                        if (framerate != null) {
                            // Add frame rate info
                            map.put("framerate", framerate);
                        }

                        if (duration != null) {
                            // Add duration info
                            duration = String.valueOf((int) Float.parseFloat(duration));
                            map.put("duration", duration);
                        }

                        // Add the map to the list
                        list.add(map);
                    }

                    // Reset temporary file info
                    path = null;
                    name = null;
                    format = null;
                    resolution = null;
                    framerate = null;
                    duration = null;
                    size = null;
                    attribute = null;

                    // Modify the count
                    fileCount++;
                }
            }

            // Request the following items
            page = -1;

            // Check if there are potential files left
        } while (fileCount == pageSize);

        return dispatchCommand(0, "param", list);
    }

    /**
     * Set the value of the specified setting.
     *
     * @param name    the property name
     * @param value   the property value
     * @param timeout the timeout
     * @return the result
     */
    @Override
    protected HashMap<String, Object> fetchByNameAndValue(String name, String value, int timeout) {
        return this.fetchByNameAndValueFlag(name, value, true, timeout);
    }

    /**
     * Set the value of the specified setting.
     *
     * @param name           the property name
     * @param value          the property value
     * @param supportsColons a flag which is not used here
     * @param timeout        the timeout
     * @return the result
     */
    @Override
    protected HashMap<String, Object> fetchByNameAndValueFlag(String name, String value, boolean supportsColons, final int timeout) {
        if (name == null) {
            // Invalid param
            return dispatchCommand(-5);
        }

        // Check if it is writable
        String permission = this.permissionMap.get(name);
        if ((permission != null) && permission.equals("readonly")) {
            // Return unsupported
            return dispatchCommand(-2);
        }

        // Create the HTTP query
        String url = null;
        if (name.equals("camera_clock")) {
            if (value != null) {
                try {
                    // Create the time formatter
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // Parse as a date on the client side
                    Date date = fmt.parse(value);
                    // The device wants '$' separators; "2020-05-01 08:09:10" becomes
                    // "2020$05$01$08$09$10".
                    SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss");

                    value = fmt2.format(date);
                    url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", "TimeSettings", value);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // Invalid param
                    return dispatchCommand(-5);
                }
            } else {
                // Invalid param
                return dispatchCommand(-5);
            }
        } else if (name.equals("wifi")) {
            if (value != null) {
                // Parse Wi-Fi value and get Wi-Fi name and password
                String[] tokens = value.split("\\|", -1);
                // The value must be exactly "ssid|password"; an extra '|' in either part gives
                // more than two tokens and is rejected. An empty password gives an empty second part.
                if (tokens.length != 2) {
                    // Invalid param
                    return dispatchCommand(-5);
                }
                String ssid = HttpClient.urlEncode(tokens[0]);
                String cryptoKey = HttpClient.urlEncode(tokens[1]);
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s&property=%s&value=%s", this.host, "set", "Net.WIFI_AP.SSID", ssid, "Net.WIFI_AP.CryptoKey", cryptoKey);
            } else {
                // Invalid param
                return dispatchCommand(-5);
            }
        } else if (name.equals("wifi_reconnect")) {
            url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s&property=%s&value=%s", this.host, "set", "Net.Dev.1.Type", "AP", "Net", "reset");
        } else if (name.equals("format")) {
            url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", this.hasSd1 ? "SD1" : "SD0", "format");
        } else if (name.equals("camera_reset")) {
            url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", "FactoryReset", "Camera");
        } else if (name.equals("mode")) {
            if ((value == null) || !this.uiModeSupported.containsKey(value)) {
                // Invalid param
                return dispatchCommand(-5);
            }

            // Any target other than playback, while in playback or an unknown mode, first sends
            // only "Playback exit"; the target mode is then reached through the recursive call
            // after success.
            if (!value.equals("playback") && ((this.currentMode == null) || this.currentMode.equals("playback")) && this.uiModeSupported.get("playback")) {
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", "Playback", "exit");
            } else if ((value.equals("video") && this.uiModeSupported.get("video")) || (value.equals("photo") && this.uiModeSupported.get("photo")) || (value.equals("playback") && this.uiModeSupported.get("playback"))) {
                // A change away from video (or from an unknown mode) checks recording first, since
                // the camera rejects leaving video while recording.
                if (!value.equals("video") && ((this.currentMode == null) || this.currentMode.equals("video"))) {
                    HashMap<String, Object> state = this.getConfigByName("status", timeout);
                    if (state.get("errorCode").equals(0)) {
                        if (state.get("param").equals("record")) {
                            // Can't leave video mode while recording
                            return dispatchCommand(-30);
                        }
                    } else {
                        // Return the error result
                        return state;
                    }
                }

                // Get the current mode
                if ((this.currentMode == null) || !this.currentMode.equals(value)) {
                    // Ask the listener to get ready and wait for its answer
                    if (this.connected) {
                        // The listener is told with status 59 and answers through setMode(59),
                        // which releases this latch; with timeout -1 the wait lasts up to 10000
                        // ms.
                        SyncLatch latch = this.pendingWait = new SyncLatch();
                        this.dispatchNotification(59, null, true);
                        latch.awaitTimeout((timeout == -1) ? 10000 : timeout);
                        this.pendingWait = null;
                    }

                    try {
                        // Sleep for a bit in camera settings
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (value.equals("playback")) {
                    url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", "Playback", "enter");
                } else {
                    url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", "UIMode", value.equals("video") ? "VIDEO" : "CAMERA");
                }
            } else {
                // Remember the current mode
                this.currentMode = value;

                // Success
                return dispatchCommand(0, "type", name);
            }
        } else if (name.equals("file_protect")) {
            // An empty value or "on" locks the current clip ("now"); a value containing '.' is
            // passed on as a file name to lock.
            if ((value != null) && (value.equals("") || value.equals("on"))) {
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "lock", "now");
            } else if ((value != null) && value.contains(".")) {
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "lock", value);
            } else {
                // Invalid param
                return dispatchCommand(-5);
            }
        } else {
            if (value == null) {
                // Invalid param
                return dispatchCommand(-5);
            }

            // Changing the PIP camera or the flip also needs the listener's ready answer, followed
            // by a 300 ms pause before the request.
            if (this.connected && (name.equals("pip_style") || name.equals("sensor_rotate"))) {
                // Ask the listener to get ready and wait for its answer
                SyncLatch latch = this.pendingWait = new SyncLatch();
                this.dispatchNotification(59, null, true);
                latch.awaitTimeout((timeout == -1) ? 10000 : timeout);
                this.pendingWait = null;

                try {
                    // Sleep for a bit
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // General property
            String devicePropertyName = this.lookupPropertyName(name);
            String label = this.lookupValueLabel(name, value);

            String actualProperty;
            // The last dotted segment is the short name; "Camera.Menu.AWB" becomes "AWB". Menu
            // properties are set by this short name and others by the full name.
            String[] subs = devicePropertyName.split("\\.");
            if (subs.length > 0) {
                actualProperty = subs[subs.length - 1];
            } else {
                actualProperty = devicePropertyName;
            }

            if (name.equals("pip_style")) {
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "setcamid", "Camera.Preview.Source.1.Camid", HttpClient.urlEncode(label));
            } else {
                // Check status
                if (devicePropertyName.startsWith("Camera.Preview.MJPEG.status.")) {
                    HashMap<String, Object> result = this.getConfigByName(name, timeout);
                    if (!result.get("errorCode").equals(0)) {
                        // Return the error result
                        return result;
                    }
                    if (result.get("param").toString().equalsIgnoreCase(value)) {
                        // Already set
                        return dispatchCommand(0, "type", name);
                    }

                    url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", "Video", actualProperty);
                } else {
                    if (devicePropertyName.startsWith("Camera.Menu.")) {
                        // Use the last part of the property name
                        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", actualProperty, HttpClient.urlEncode(label));
                    } else {
                        // Use the full property name
                        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", devicePropertyName, HttpClient.urlEncode(label));
                    }
                }
            }
        }

        // Save the original mode (to determine whether to wait)
        String originalMode = this.currentMode;

        // Wait until UIMODE matches
        SyncLatch pw = null;
        // Only with device notifications enabled does a mode change wait for the UIMODE
        // confirmation; otherwise the CGI reply alone decides the result.
        if (this.uiModeNotify && name.equals("mode") && ((this.currentMode == null) || !this.currentMode.equals(value))) {
            pw = new SyncLatch();
            if (value.equals("photo")) {
                // Leaving playback (or an unknown mode) for photo first lands in VIDEO, so the
                // wait expects VIDEO here; the recursive call further down then asks for photo.
                if ((this.currentMode == null) || this.currentMode.equals("playback")) {
                    pw.setResult("VIDEO");
                } else {
                    pw.setResult("CAMERA");
                }
            } else {
                pw.setResult(value.toUpperCase());
            }
            // Registered before the request is sent, so dispatchNotification can settle this latch
            // from the UDP thread even if the notification arrives before httpGet returns.
            this.pendingModeWait = pw;
        }

        // Create the query
        final SyncLatch waitLatch = pw;
        CgiResponse msg = this.httpGet(url, timeout);

        if (waitLatch != null) {
            // Startup a thread to detect the "uiMode"
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Initial sleep
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Polls the mode once a second after a two second delay; the loop ends when a
                    // UDP notification or this poll settles the latch.
                    while (!waitLatch.isNotified()) {
                        HashMap<String, Object> modeState = getConfigByName("mode", timeout);
                        if (modeState.get("errorCode").equals(0)) {
                            // waitLatch.getResult()会是uimode值
                            if (modeState.get("param").equals(waitLatch.getResult().equals("CAMERA") ? "photo" : waitLatch.getResult().toString().toLowerCase())) {
                                // Notify that the UI mode matches
                                waitLatch.succeed();
                                break;
                            }
                        } else {
                            // Otherwise notify the error
                            waitLatch.setResult(modeState.get("errorCode"));
                            waitLatch.fail();
                            break;
                        }

                        try {
                            // Sleep for a bit
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            // Wait for UI mode to match
            waitLatch.awaitTimeout((timeout == -1) ? 10000 : timeout);
            // Cleared whatever the outcome, so later notifications are no longer matched against
            // this expected mode.
            this.pendingModeWait = null;
            if (waitLatch.isTimedOut()) {
                // Time out
                return dispatchCommand(-4);
            } else if (!waitLatch.isSucceeded()) {
                // Get the error result
                return dispatchCommand((Integer) waitLatch.getResult());
            }
        }

        if (msg.errorCode == 0) {
            // Parse the error code
            String errorCode = null;
            for (CgiEntry en : msg.entries) {
                // error code field needed
                if (en.name.equals("FNCgiErrorCode")) {
                    // Get the result
                    errorCode = en.value;
                    break;
                }
            }

            // Map to the general error code
            int result = this.mapErrorCode(name, errorCode);
            if (result != 0) {
                // Error occurred
                return dispatchCommand(result);
            }

            // Success is reported with a marker that the Wi-Fi change takes effect only after the
            // camera restarts Wi-Fi.
            if (name.equals("wifi") || name.equals("wifi_ssid") || name.equals("wifi_password") || name.equals("wifi_station") || name.equals("wifi_station_ssid") || name.equals("wifi_station_password") || name.equals("wifi_mode")) {
                // Wi-Fi settings take effect after the camera restarts Wi-Fi
                return dispatchCommand(0, "type", name, "param", "reset_after_camera_wifi_restart");
            } else if (name.equals("wifi_reconnect")) {
                // A Wi-Fi reset drops the connection, so local state is torn down before replying;
                // the listener is finished 200 ms later, after the result has gone back.
                this.getResult(timeout);

                // Start an async thread to notify the listener
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sleep for a bit and let the result be returned
                            // first
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            // Detach and finish the listener
                            TransferListener current = listener;
                            listener = null;
                            current.finish();
                        }
                    }
                }).start();

                // Notify the task status
                return dispatchCommand(0, "type", name, "param", "reset_immediate");
            } else if (name.equals("camera_reset")) {
                // Notify the task status
                return dispatchCommand(0, "type", name, "param", "complete");
            } else if (name.equals("mode")) {
                if (value.equals("playback")) {
                    // Start playback heartbeat
                    this.startPlaybackHeartbeat(false, timeout);

                    // Remember the current mode
                    this.currentMode = value;
                } else {
                    // Stop playback heartbeat
                    this.clearHeartbeat();

                    // After exiting playback the camera is taken to be in video mode, and the same
                    // call runs again to go on to the mode asked for.
                    if ((originalMode == null) || originalMode.equals("playback")) {
                        // Switch to video mode (default)
                        this.currentMode = "video";
                        // This recursion happens only once, since currentMode is now "video" and
                        // no longer null or "playback".
                        return this.fetchByNameAndValue(name, value, timeout);
                    } else {
                        // Remember the current mode
                        this.currentMode = value;
                    }
                }
            }

            // Success
            return dispatchCommand(0, "type", name);
        } else {
            // Return the error result
            return msg.toMap();
        }
    }

    /**
     * Connect to the device at the given host and load its information.
     *
     * @param host        the host
     * @param buffer      not used here
     * @param sentVerbose not used here
     * @param timeout     the timeout
     * @return the device information or the error result
     */
    @Override
    public HashMap<String, Object> sendPacket(String host, byte[] buffer, boolean sentVerbose, int timeout) {
        // The connect proceeds only while RequestSender reports busy; otherwise -7 is returned.
        if (!RequestSender.isBusy()) {
            return dispatchCommand(-7);
        }

        if (host == null) {
            // Invalid arguments
            return dispatchCommand(-2);
        }

        this.connected = false;
        this.cancelled = false;
        this.host = host;

        // Get all settings
        HashMap<String, Object> result = this.loadCameraInfo(timeout);
        // Any loading failure tears the connection down and is reported as -2, whatever the
        // underlying error.
        if (result.get("errorCode").equals(0)) {
            this.connected = true;
        } else {
            // Stop the device
            this.getResult(timeout);
            result = dispatchCommand(-2);
        }

        return result;
    }

    /**
     * Callback for file downloader.
     */
    @Override
    public void onProgress(DownloadManager downloader, MediaFileInfo info, long offset, long totalSize, TransferStatus status) {
        if (this.listener != null) {
            // Thumbnail progress is passed on only when it changes to a final status, not while
            // downloading.
            if (info.mediaType == MediaFileInfo.MediaType.MEDIA_TYPE_FILE) {
                // Dispatch the file progress
                this.listener.transferFile(info.userInfo, info.localFile, info.remotePath, offset, totalSize, info.fileInfo, status);
            } else if ((info.mediaType == MediaFileInfo.MediaType.MEDIA_TYPE_THUMB) && (status != TransferStatus.DOWNLOADING)) {
                // Dispatch the thumbnail result
                this.listener.transferFileFlagged(info.userInfo, info.localFile, info.remotePath, offset, totalSize, info.fileInfo, info.finished, status);
            }
        }
    }

    /**
     * Set transfer listener for the control device.
     *
     * @param listener the transfer listener to set
     */
    @Override
    protected void setListener(TransferListener listener) {
        this.listener = listener;
    }

    /**
     * Download the thumbnail of the specified file.
     *
     * @param userInfo   the user info
     * @param targetFile the target file
     * @param fileInfo   remote file name
     * @param local      the flag passed to the downloader
     * @param priority   the priority of the download
     * @param millis     the timeout
     */
    @Override
    protected void transferFile(final Object userInfo, final File targetFile, final String fileInfo, boolean local, int priority, int millis) {
        // These firmwares get no thumbnails; the caller is told through the same callback on the
        // main thread.
        if (this.fwVer119 || this.fwVer12) {
            // Thumbnails are not supported on these firmwares
            NetworkManager.runOnMain(new Runnable() {

                @Override
                public void run() {
                    MediaFileInfo info = new MediaFileInfo(MediaFileInfo.MediaType.MEDIA_TYPE_THUMB, userInfo, targetFile, fileInfo);
                    onProgress(null, info, 0, -1, TransferStatus.DOWNLOAD_NOT_SUPPORT);
                }
            });

            return;
        }

        // Create the thumbnail URL
        URL url = null;
        if (fileInfo != null) {
            // "/SD/" segments are removed from the path before the thumbnail URL is built.
            String thumbUrl = String.format("http://%s/thumb%s", this.host, HttpClient.urlEncode(fileInfo.replaceAll("/SD/", "/")));
            try {
                url = new URL(thumbUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        if ((url != null) && (targetFile != null)) {
            // Add the thumbnail to the download queue (10s timeout by default)
            this.thumbDownloader.enqueue(MediaFileInfo.MediaType.MEDIA_TYPE_THUMB, userInfo, targetFile, fileInfo, local, priority, url, 1, false, (millis == -1) ? 10000 : millis, new TransferTask.TransferOperations() {

                @Override
                public void prepare(MediaFileInfo downloadingFile, TransferResult result) {
                    // Thumbnail tasks are marked as not stoppable once started.
                    result.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
                }
            });
        } else {
            // Report the failure
            NetworkManager.runOnMain(new Runnable() {

                @Override
                public void run() {
                    MediaFileInfo info = new MediaFileInfo(MediaFileInfo.MediaType.MEDIA_TYPE_THUMB, userInfo, targetFile, fileInfo);
                    if (targetFile == null) {
                        // Dispatch the file creation failure
                        onProgress(null, info, 0, -1, TransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
                    } else {
                        // Dispatch the invalid result
                        onProgress(null, info, 0, -1, TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                    }
                }
            });
        }
    }

    /**
     * Download the specified file.
     *
     * @param userInfo   the user info
     * @param targetFile the target file
     * @param fileInfo   remote file name
     * @param local      the flag passed to the downloader
     * @param priority   the priority of the download
     * @param lastSameId the flag passed to the downloader
     * @param millis     the timeout
     */
    @Override
    protected void transferFileWithOptions(final Object userInfo, final File targetFile, final String fileInfo, boolean local, int priority, boolean lastSameId, int millis) {
        // Create the file URL
        URL url = null;
        if (fileInfo != null) {
            String fileUrl = String.format("http://%s%s", this.host, HttpClient.urlEncode(fileInfo));
            try {
                url = new URL(fileUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        if ((url != null) && targetFile != null) {
            // Add the file to the download queue (10s timeout by default)
            this.fileDownloader.enqueue(MediaFileInfo.MediaType.MEDIA_TYPE_FILE, userInfo, targetFile, fileInfo, local, priority, url, 1, lastSameId, (millis == -1) ? 10000 : millis, null);
        } else {
            // Report the failure
            NetworkManager.runOnMain(new Runnable() {

                @Override
                public void run() {
                    MediaFileInfo info = new MediaFileInfo(MediaFileInfo.MediaType.MEDIA_TYPE_FILE, userInfo, targetFile, fileInfo);
                    if (targetFile == null) {
                        // Dispatch the file creation failure
                        onProgress(null, info, 0, -1, TransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
                    } else {
                        // Dispatch the invalid result
                        onProgress(null, info, 0, -1, TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                    }
                }
            });
        }
    }

    /**
     * Notify the file downloader to cancel the target.
     *
     * @param typeName       the name of the task
     * @param waitUntilExist the flag passed to the downloader
     * @param timeout        the timeout
     */
    @Override
    protected void sendStringOption(String typeName, boolean waitUntilExist, int timeout) {
        // Stop the download
        this.fileDownloader.cancelMatching(TransferTask.TaskType.HTTP_DOWNLOAD, null, typeName, waitUntilExist, true);
    }

    /**
     * Check whether the thumbnail downloader has a task for the given name.
     *
     * @param typeName the name of the task
     * @return true if a matching task exists, and false otherwise
     */
    @Override
    protected boolean isSupported(String typeName) {
        return this.thumbDownloader.hasMatching(null, null, typeName);
    }

    /**
     * Convert the AIT property name to the general property name.
     *
     * @param typeName the AIT property name
     * @return the converted property name
     */
    @Override
    protected String getDeviceName(String typeName) {
        // Parse name
        if (typeName.equals("Camera.Menu.AWB")) {
            typeName = "wb";
        } else if (typeName.equals("Camera.Menu.EV")) {
            typeName = "ev";
        } else if (typeName.equals("Camera.Menu.Flicker")) {
            typeName = "light_frequency";
        } else if (typeName.equals("Camera.Menu.ImageRes")) {
            typeName = "photo_resolution";
        } else if (typeName.equals("Camera.Menu.MTD")) {
            typeName = "video_motion_det";
        } else if (typeName.equals("Camera.Menu.UpsideDown")) {
            typeName = "sensor_rotate";
        } else if (typeName.equals("Camera.Menu.VideoRes")) {
            typeName = "video_resolution";
        } else if (typeName.equals("Camera.Preview.MJPEG.status.mute") || typeName.equals("Camera.Menu.SoundIndicator")) {
            typeName = "video_audio";
        } else if (typeName.equals("Camera.Preview.MJPEG.status.record")) {
            typeName = "status";
        } else if (typeName.equals("Net.WIFI_AP.CryptoKey")) {
            typeName = "wifi_password";
        } else if (typeName.equals("Net.WIFI_AP.SSID")) {
            typeName = "wifi_ssid";
        } else if (typeName.equals("Camera.Preview.Source.1.Camid")) {
            typeName = "pip_style";
        } else if (typeName.equals("Camera.Menu.PMP")) {
            typeName = "parking_monitor";
        } else if (typeName.equals("Camera.Menu.VideoClipTime")) {
            typeName = "video_cyclic";
        } else if (typeName.equals("Camera.Menu.LCDPower")) {
            typeName = "auto_screen_poweroff";
        } else if (typeName.equals("TimeSettings")) {
            typeName = "camera_clock";
        } else if (typeName.equals("FactoryReset")) {
            typeName = "camera_reset";
        }
        return typeName;
    }

    /**
     * Get the live stream URL.
     *
     * @param timeout the timeout
     * @return a list containing the main stream
     */
    @Override
    protected HashMap<String, Object> getConfig(int timeout) {
        // Create the stream list
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("description", "main");

        if (this.liveUrl != null) {
            item.put("param", HttpClient.urlEncode(this.liveUrl));
        } else {
            // Channels 1-4 choose a fixed RTSP path; any other value, including 0, falls back to
            // MJPEG over HTTP.
            switch(this.rtspChannel) {
                case 1:
                    item.put("param", "rtsp://" + this.host + "/liveRTSP/av1");
                    break;
                case 2:
                    item.put("param", "rtsp://" + this.host + "/liveRTSP/v1");
                    break;
                case 3:
                    item.put("param", "rtsp://" + this.host + "/liveRTSP/av2");
                    break;
                case 4:
                    item.put("param", "rtsp://" + this.host + "/liveRTSP/av4");
                    break;
                default:
                    item.put("param", "http://" + this.host + "/cgi-bin/liveMJPEG");
                    break;
            }
        }

        // Add the stream to the list
        list.add(item);

        // Return the result
        return dispatchCommand(0, "param", list);
    }

    /**
     * Get the value of the specified setting.
     *
     * @param type    the setting name
     * @param timeout the timeout
     * @return the value of the setting
     */
    @Override
    protected HashMap<String, Object> getConfigByName(String type, int timeout) {
        if (type == null) {
            // Invalid param
            return dispatchCommand(-5);
        }

        // Write-only settings have no value
        String permission = this.permissionMap.get(type);
        // Set-only settings are reported with an empty value without asking the device.
        if ((permission != null) && permission.equals("setonly")) {
            return dispatchCommand(0, "type", type, "param", "");
        }

        // Parse name
        if (type.equals("wifi")) {
            // Get Wi-Fi name and password
            HashMap<String, Object> result = this.getConfigByName("wifi_ssid", timeout);
            if (result.get("errorCode").equals(0)) {
                Object param1 = result.get("param");
                result = this.getConfigByName("wifi_password", timeout);
                if (result.get("errorCode").equals(0)) {
                    Object param2 = result.get("param");
                    // Merge Wi-Fi info
                    result = dispatchCommand(0, "type", type, "param", param1 + "|" + param2);
                }
            }
            return result;
        } else if (type.equals("mode")) {
            // Whether the mode has been queried from the device
            boolean modeQueried = false;
            if (this.playbackSeen) {
                HashMap<String, Object> result = this.getConfigByName("Camera.Menu.Playback", timeout);
                if (result.get("errorCode").equals(0)) {
                    if (result.get("param").toString().equalsIgnoreCase("running")) {
                        // Remember the current mode
                        this.currentMode = "playback";
                        return dispatchCommand(0, "type", type, "param", "playback");
                    }
                } else {
                    // Return the error result
                    return result;
                }

                modeQueried = true;
            }

            if ((this.uiModeSupported.containsKey("video") && this.uiModeSupported.get("video"))
                    || (this.uiModeSupported.containsKey("photo") && this.uiModeSupported.get("photo"))
                    || (this.uiModeSupported.containsKey("playback") && this.uiModeSupported.get("playback"))) {
                HashMap<String, Object> result = this.getConfigByName("Camera.Menu.UIMode", timeout);
                if (result.get("errorCode").equals(0)) {
                    if (result.get("param").toString().equalsIgnoreCase("video")) {
                        // Remember the current mode
                        this.currentMode = "video";
                        return dispatchCommand(0, "type", type, "param", "video");
                    }

                    if (result.get("param").toString().equalsIgnoreCase("camera")) {
                        // Remember the current mode
                        this.currentMode = "photo";
                        return dispatchCommand(0, "type", type, "param", "photo");
                    }

                    if (result.get("param").toString().equalsIgnoreCase("playback")) {
                        // Remember the current mode
                        this.currentMode = "playback";
                        return dispatchCommand(0, "type", type, "param", "playback");
                    }
                } else {
                    // Return the error result
                    return result;
                }

                modeQueried = true;
            }

            if ((this.currentMode == null) && modeQueried) {
                // Video by default
                this.currentMode = "video";
            }

            // A playback mode not confirmed by the Playback property is reported and stored as
            // video.
            if (this.currentMode != null) {
                if (this.currentMode.equals("playback")) {
                    // Modify the current mode
                    this.currentMode = "video";
                }

                // Return the result
                return dispatchCommand(0, "type", type, "param", this.currentMode);
            }

            // Return unsupported
            return dispatchCommand(-2);
        } else if (type.equals("card_status")) {
            // Get the card status info
            CgiResponse resp = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "GetSta", "LockSta"), timeout);
            if (resp.errorCode == 0) {
                // Parse the results
                for (CgiEntry en : resp.entries) {
                    if (en.name.equals("FNCgiErrorCode")) {
                        // Get and parse the result
                        int errorCode = this.parseErrorCode(en.value);

                        if (errorCode == 0) {
                            // Card ok
                            return dispatchCommand(0, "type", type, "param", "inserted");
                        } else if (errorCode == -9) {
                            // Card full
                            return dispatchCommand(0, "type", type, "param", "full");
                        }
                    }
                }
            } else {
                // Return the error result
                return resp.toMap();
            }
            // Invalid result
            return dispatchCommand(-6);
        }

        // Send the query to the device
        CgiResponse resp = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "get", this.lookupPropertyName(type)), timeout);
        if (resp.errorCode == 0) {
            // The first non-error entry is returned as the value; any further entries are ignored.
            for (CgiEntry en : resp.entries) {
                if (en.name.equals("FNCgiErrorCode")) {
                    // Parse the error code
                    int errorCode = this.parseErrorCode(en.value);
                    if (errorCode != 0) {
                        // Return the error result
                        return dispatchCommand(errorCode);
                    }
                } else {
                    // Get the value
                    String value = this.makeKey(type, en.value);

                    // Remember the record and audio states
                    if (type.equals("status")) {
                        this.recordStatus = value;
                    } else if (type.equals("video_audio")) {
                        this.audioStatus = value;
                    }

                    // Return the result
                    return dispatchCommand(0, "type", type, "param", value);
                }
            }
            // Invalid result
            return dispatchCommand(-6);
        } else {
            // Return the error result
            return resp.toMap();
        }
    }

    /**
     * Get the HTTP URL of the specified file.
     *
     * @param type    the file path
     * @param value   not used here
     * @param timeout the timeout
     * @return the URL of the file
     */
    @Override
    protected HashMap<String, Object> getConfigByNameAndValue(String type, String value, int timeout) {
        if (type == null) {
            // Invalid param
            return dispatchCommand(-5);
        }

        // Generate the file URL
        String fileInfo = type;
        fileInfo = String.format("http://%s%s", this.host, HttpClient.urlEncode(fileInfo));
        return dispatchCommand(0, "param", fileInfo);
    }

    /**
     * Start recording.
     *
     * @param timeout the timeout
     * @return whether recording started successfully
     */
    @Override
    protected HashMap<String, Object> getInfo(int timeout) {
        // The record flag is set ahead of the request so that a notification arriving during it is
        // not dispatched as a new start; on failure it is restored.
        String originalState = this.recordStatus;
        HashMap<String, Object> getState = this.getConfigByName("status", timeout);
        if (getState.get("errorCode").equals(0)) {
            // Remember the record status
            this.recordStatus = "record";

            Object state = getState.get("param");
            if ((state == null) || !state.equals("idle")) {
                // Already recording
                return dispatchCommand(0);
            }

            // The same "Video record" command starts and stops recording, so the current state is
            // checked first.
            CgiResponse resp = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", "Video", "record"), timeout);
            if (resp.errorCode == 0) {
                String errorVal = null;
                for (CgiEntry en : resp.entries) {
                    // Check the error code
                    if (en.name.equals("FNCgiErrorCode")) {
                        // Get the result
                        errorVal = en.value;
                        break;
                    }
                }

                // Map to the general error code
                int errorCode = this.parseErrorCode(errorVal);

                getState = dispatchCommand(errorCode);
                if (errorCode == 0) {
                    // Return success
                    return getState;
                }
            } else {
                // Get the error result
                getState = resp.toMap();
            }
        }

        // Restore the record status
        this.recordStatus = originalState;

        // Return the error result
        return getState;
    }

    /**
     * Get the options of the specified setting.
     *
     * @param type    the setting name
     * @param timeout the timeout
     * @return the options, permission and limits of the setting
     */
    @Override
    protected HashMap<String, Object> getInfoByName(String type, int timeout) {
        if (type == null) {
            // Invalid param
            return dispatchCommand(-5);
        }

        // Look up the cached information
        Object options = this.optionsMap.get(type);
        Object permission = this.permissionMap.get(type);
        Object limitLength = this.limitLengthMap.get(type);
        Object limitChar = this.limitCharMap.get(type);
        HashMap<String, Object> map = null;
        if (options != null) {
            // Return the options
            map = dispatchCommand(0, "type", type, "param", options);

            // Add the permission field
            if (permission != null) {
                map.put("permission", permission);
            }

            // Add the length limit field
            if (limitLength != null) {
                map.put("limit_length", limitLength);
            }

            // Add the character limit field
            if (limitChar != null) {
                map.put("limit_character", limitChar);
            }
        } else {
            // Unsupported setting
            map = dispatchCommand(-2);
        }
        return map;
    }

    /**
     * Stop recording.
     *
     * @param timeout the timeout
     * @return whether recording stopped successfully
     */
    @Override
    protected HashMap<String, Object> getStatus(int timeout) {
        String originalStatus = this.recordStatus;
        HashMap<String, Object> getState = this.getConfigByName("status", timeout);
        if (getState.get("errorCode").equals(0)) {
            // Remember the record status
            this.recordStatus = "idle";

            if ((getState.get("param") != null) && getState.get("param").equals("idle")) {
                // Not recording
                return dispatchCommand(0);
            }

            // The 1 s pause follows the stop command whatever its result.
            CgiResponse resp = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", "Video", "record"), timeout);
            try {
                // Sleep for a bit
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (resp.errorCode == 0) {
                String errorVal = null;
                for (CgiEntry en : resp.entries) {
                    // Check the error code
                    if (en.name.equals("FNCgiErrorCode")) {
                        // Get the result
                        errorVal = en.value;
                        break;
                    }
                }

                // Map to the general error code
                int errorCode = this.parseErrorCode(errorVal);

                getState = dispatchCommand(errorCode);
                if (errorCode == 0) {
                    // Return success
                    return getState;
                }
            } else {
                // Get the error result
                getState = resp.toMap();
            }
        }

        // Restore the record status
        this.recordStatus = originalStatus;

        // Return the error result
        return getState;
    }

    /**
     * Delete a file on the device.
     *
     * @param type    the file path
     * @param timeout the timeout
     * @return whether the file was deleted successfully
     */
    @Override
    protected HashMap<String, Object> getStatusByName(String type, int timeout) {
        if (type == null) {
            // Invalid param
            return dispatchCommand(-5);
        }

        if (!type.startsWith("/")) {
            // A file path should start with the '/' character
            type = "/" + type;
        }

        // The device expects '$' as the path separator
        type = type.replace("/", "$");

        // Create the HTTP query
        CgiResponse resp = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "del", HttpClient.urlEncode(type)), timeout);
        if (resp.errorCode == 0) {
            String errorVal = null;
            for (CgiEntry en : resp.entries) {
                if (en.name.equals("FNCgiErrorCode")) {
                    // Get the error code
                    errorVal = en.value;
                    break;
                }
            }

            // Map to the general error code
            int errorCode = this.parseErrorCode(errorVal);

            return dispatchCommand(errorCode);
        } else {
            // Return the error result
            return resp.toMap();
        }
    }

    /**
     * Get the current recording time.
     *
     * @param timeout the timeout
     * @return the recording time in seconds
     */
    @Override
    protected HashMap<String, Object> getList(int timeout) {
        // Query the current recording time
        CgiResponse resp = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.host, "get", "Camera.Preview.MJPEG.status.recordtime"), timeout);
        if (resp.errorCode == 0) {
            for (CgiEntry en : resp.entries) {
                if (en.name.equals("FNCgiErrorCode")) {
                    // Parse the error code
                    int errorCode = this.parseErrorCode(en.value);
                    if (errorCode != 0) {
                        // Return the error result
                        return dispatchCommand(errorCode);
                    }
                } else if (en.name.equalsIgnoreCase("Camera.Preview.MJPEG.status.recordtime")) {
                    // Get the result
                    String duration = en.value;

                    // Return the result (ms to s)
                    return dispatchCommand(0, "param", String.valueOf(Long.parseLong(duration) / 1000));
                }
            }
            // Invalid result
            return dispatchCommand(-6);
        } else {
            // Return the error result
            return resp.toMap();
        }
    }

    /**
     * Not supported.
     *
     * @param timeout the timeout
     * @return the unsupported result
     */
    @Override
    protected HashMap<String, Object> getSignal(int timeout) {
        return dispatchCommand(-2);
    }

    /**
     * Not supported.
     *
     * @param timeout the timeout
     * @return the unsupported result
     */
    @Override
    protected HashMap<String, Object> getProfile(int timeout) {
        return dispatchCommand(-2);
    }

    /**
     * Cancel thumbnail downloads matching the name.
     *
     * @param type    the name of the task
     * @param timeout the timeout
     */
    @Override
    protected void applyByName(String type, int timeout) {
        // Stop any matching download
        this.thumbDownloader.cancelMatching(null, null, type, true, false);
    }

    /**
     * Capture a photo.
     *
     * @param timeout the timeout
     * @return whether the device captures a photo successfully
     */
    @Override
    protected HashMap<String, Object> getState(int timeout) {
        // Create the query to the device
        CgiResponse resp = this.httpGet(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.host, "set", "Video", "capture"), timeout);
        if (resp.errorCode == 0) {
            String errorVal = null;
            for (CgiEntry en : resp.entries) {
                if (en.name.equals("FNCgiErrorCode")) {
                    // Get the error code
                    errorVal = en.value;
                    break;
                }
            }

            // Map to the general error code
            int errorCode = this.parseErrorCode(errorVal);

            return dispatchCommand(errorCode);
        } else {
            // Return the error result
            return resp.toMap();
        }
    }

    /**
     * Handle an answer from the listener.
     *
     * @param mode the answered status
     */
    @Override
    protected void setMode(int mode) {
        switch (mode) {
         // Status 59 is the listener's ready answer to the notification sent before mode, PIP or
         // flip changes.
         case 59: {
          // The listener is ready; release the waiting request
          SyncLatch pw = this.pendingWait;
          if (pw != null) {
              // Notify the status
              pw.succeed();
          }
          break;
         }
        }
    }
}
