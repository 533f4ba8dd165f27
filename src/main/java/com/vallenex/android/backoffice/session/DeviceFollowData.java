package com.vallenex.android.backoffice.session;

import java.util.regex.Pattern;

/** What the backend follows of this device: its kind and its hardware address. */
public class DeviceFollowData {
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");

    public enum DeviceType {
        ANDROID_TV
    }

    /** A six-byte address such as 00:1a:2b:3c:4d:5e; null, "" and all zeros are not valid. */
    public static boolean isValidMacAddress(String mac) {
        return mac != null && MAC.matcher(mac).matches() && !mac.replaceAll("[0:-]", "").isEmpty();
    }
}
