package com.aminocom.os;

/** Test double of the Amino firmware's system properties class, which VendorInfoImpl reaches by reflection. */
public class SystemProperties {
    public static String ethMacAddress;

    public static String getEthMacAddress() {
        return ethMacAddress;
    }
}
