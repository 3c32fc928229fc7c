package com.ble.api;

/**
 * Stand-in for the vendor BLE SDK's com.ble.api.DataUtil (no registry serves it): byte/hex
 * conversion. Only the member the app calls.
 */
public class DataUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Bytes as upper-case hex, two digits a byte, no separators, e.g. {0xA5, 0x01} -> "A501". */
    public static String byteArrayToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
