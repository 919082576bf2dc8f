/*
 * Turns a user name and password into a 32-character lowercase hex string: the MD5 digest of the
 * two strings concatenated and encoded as UTF-8.
 */
package com.solvobex.solvobex.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 登录时代替明文密码发送的校验码
 */
public class LoginCodeGenerator {

    public static String generateLoginCode(String userName, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest((userName + password).getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // %02x gives two digits per byte, so 16 digest bytes make 32 characters; a
                // negative byte prints as its unsigned value, for example -1 as ff.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this path is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }
}
