/*
 * Shared helpers for the bank query requests. It provides a Wi-Fi check that sets the HTTP client
 * mode, a device descriptor appended to every query, wrappers around the Encrypt class for request
 * and reply text, and conversion of the HTTP result bundle into JSON. parseResponse turns
 * transport failures into synthetic replies with retcode "-2" or "-1". handleEmptyResponse lets
 * callers stop on a null reply, which shows a dialog, or on "-2", which shows nothing.
 */
package com.gardatec.android.oneclickpay.open.bankquery;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.gardatec.android.jni.Encrypt;
import com.gardatec.android.oneclickpay.open.MessageDialog;
import com.gardatec.android.oneclickpay.open.util.CommonUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
    private static final String TAG = RequestHelper.class.getSimpleName();

    /**
     * True only when Wi-Fi is enabled and the connection info reports a nonzero IP address; a null
     * manager or any exception gives false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean connected = false;
        try {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                connected = wifiManager.isWifiEnabled();
                if (connected) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo.getIpAddress() == 0) {
                        connected = false;
                    }
                }
            }
        } catch (Exception e) {
        }
        return connected;
    }

    /**
     * When the first connection info has no MAC address, it switches Wi-Fi on and tries up to
     * three times, 200 ms apart. A try counts only when setWifiEnabled(true) succeeds. Returns
     * null if no try yields an address or if no connection info was available at first.
     */
    private static String getWifiMacAddress(Context context) {
        String macAddress = null;
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiInfo != null && ((macAddress = wifiInfo.getMacAddress()) == null)) {
            // Wi-Fi is switched on temporarily to read the MAC address, then restored
            boolean isEnabled = wifiManager.isWifiEnabled();
            try {
                for (int i = 0; i < 3; i++) {
                    if (wifiManager.setWifiEnabled(true)) {
                        Thread.sleep(200L);
                        wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo == null) {
                            macAddress = null;
                        } else {
                            macAddress = wifiInfo.getMacAddress();
                        }
                        if (macAddress != null) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an interrupted sleep, so this method does not leave Wi-Fi on
                // when it started off.
                if (!isEnabled) {
                    try {
                        wifiManager.setWifiEnabled(false);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        return macAddress;
    }

    /**
     * Builds "h_model=android_freepay&h_edition=2&h_location=<encoded>&h_exten=" with an empty
     * h_exten. The location has "|"-separated slots: device ID md5Hex, an empty slot, model,
     * release with SDK level, device ID plus MAC md5Hex, subscriber ID md5Hex and a root flag,
     * followed by a trailing "|". Example: model X1, release 9, SDK 28, no IDs and not rooted
     * gives "||X1|9,sdk28|||0|" before Uri.encode.
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder deviceInfo = new StringBuilder(256);
        deviceInfo.append("h_model=android_freepay");
        deviceInfo.append("&h_edition=");
        deviceInfo.append("2");
        deviceInfo.append("&h_location=");
        StringBuilder location = new StringBuilder(160);
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId != null && deviceId.length() > 0) {
            location.append(CommonUtils.md5Hex(deviceId));
        }
        location.append("||");
        location.append(Build.MODEL);
        location.append("|");
        location.append(Build.VERSION.RELEASE);
        location.append(",sdk");
        location.append(Build.VERSION.SDK_INT);
        location.append("|");
        String localMacAddress = getWifiMacAddress(context);
        if (localMacAddress != null && localMacAddress.length() > 0) {
            // A null device ID becomes the text "null" inside the combined value.
            location.append(CommonUtils.md5Hex(deviceId + localMacAddress));
        }
        location.append("|");
        try {
            // Only this read is guarded; if it fails, its slot stays empty and the rest of the
            // string is kept.
            String imsi = telephonyManager.getSubscriberId();
            if (imsi != null) {
                location.append(CommonUtils.md5Hex(imsi));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        location.append("|");
        location.append(CommonUtils.isRooted() ? "1" : "0");
        location.append("|");
        deviceInfo.append(Uri.encode(location.toString()));
        deviceInfo.append("&h_exten=");
        return deviceInfo.toString();
    }

    public static String encryptParams(int transSeq, String text) {
        if (text == null) {
            return null;
        }
        // Null text gives null; otherwise the result of Encrypt.a for the sequence and text is
        // returned unchanged.
        return new Encrypt().a(transSeq, text);
    }

    private static String decryptResponse(int transSeq, String text) {
        // A negative sequence returns the text unchanged; otherwise the text and sequence go to
        // Encrypt.b.
        if (transSeq < 0) {
            return text;
        }
        return new Encrypt().b(transSeq, text);
    }

    public static JSONObject parseResponse(Bundle data, int transSeq) {
        try {
            if (data != null) {
                // op_code 4 becomes retcode "-2", which handleEmptyResponse treats as handled
                // without showing anything.
                if (data.getInt("op_code") == 4) {
                    JSONObject interruptedJson = new JSONObject();
                    interruptedJson.put("retcode", "-2");
                    return interruptedJson;
                } else if (data.getInt("op_code") == 1) {
                    byte[] httpResponse = data.getByteArray("data");
                    if (httpResponse != null) {
                        String respStr = new String(httpResponse, "UTF-8");
                        // The six-character prefix check needs at least six characters. Example: a
                        // body starting "<!DOCTYPE" lowercases to "<!doct", which contains "<!doc"
                        // and produces the retcode "-1" portal message.
                        if (respStr.length() > 5) {
                            // An HTML page instead of data means a login portal intercepted the request
                            String sub = respStr.substring(0, 6).toLowerCase(Locale.ENGLISH);
                            if (sub.indexOf("<html") >= 0 || sub.indexOf("<!doc") >= 0) {
                                JSONObject json = new JSONObject();
                                json.put("retcode", "-1");
                                json.put("retmsg", "连接失败,请检查网络设置,可能是WiFi已连接但需要登录网页认证！");
                                return json;
                            }
                        }
                        String resultData = decryptResponse(transSeq, respStr);
                        // If the result for the given sequence does not start with "{", the raw
                        // text is tried again with sequence 0; text that still does not start with
                        // "{" gives null.
                        if (resultData != null && !resultData.startsWith("{")) {
                            resultData = decryptResponse(0, respStr);
                        }
                        if (resultData != null && resultData.startsWith("{")) {
                            return new JSONObject(resultData);
                        }
                        return null;
                    } else { 
                        return null;
                    }
                }
            }
            // A null bundle or an op_code other than 1 or 4 becomes retcode "-1" with a network
            // error message.
            JSONObject jsonError = new JSONObject();
            jsonError.put("retcode", "-1");
            jsonError.put("retmsg", "网络连接出错！");
            return jsonError;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Any exception while building or parsing, including invalid JSON after "{", returns null.
        return null;
    }

    /**
     * Returns true when the caller should stop: either a null reply, which shows a message dialog
     * if the context is an Activity, or retcode "-2". Any other reply, including retcode "-1",
     * returns false.
     */
    public static boolean handleEmptyResponse(Context context, JSONObject jsonResp) {
        if (jsonResp == null) {
            if (context instanceof Activity) {
                MessageDialog dlg = new MessageDialog(context, CommonUtils.getStyleId(context, "com_gardatec_android_dialog"));
                dlg.setTitleText("提示");
                dlg.setMessageText("很抱歉，数据异常，请稍后重试。");
                dlg.setPositiveListener(new DialogCallback());
                dlg.show();
            }
            return true;
        } else if ("-2".equals(jsonResp.optString("retcode"))) {
            return true;
        } else {
            return false;
        }
    }
}
