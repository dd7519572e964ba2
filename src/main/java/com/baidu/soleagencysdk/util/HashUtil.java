/*
 * Computes the MD5 of a byte range and writes it as 32 uppercase hex characters, two for each
 * digest byte.
 */
package com.baidu.soleagencysdk.util;

import java.security.MessageDigest;

/**
 * 摘要计算
 */
public class HashUtil {

    /**
     * @return data 中从 offset 起 length 个字节的 MD5，大写十六进制；失败时返回 null
     */
    public static String md5Hex(byte[] data, int offset, int length) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // A range that falls outside data makes update throw. That, like a missing MD5
            // provider, is logged and gives null.
            md5.update(data, offset, length);

            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // %02X pads each byte to two digits and prints a negative byte as unsigned. For
                // example, 10 gives "0A" and -1 gives "FF".
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            LogUtil.logException(e);
            return null;
        }
    }
}
