/*
 * Computes MD5 digests of a file, a stream or a string and hands the raw digest to
 * UiUtils.bytesToHex for the returned text. getFileMd5 opens the file and delegates to
 * getStreamMd5. Every method returns null instead of throwing when the file is missing, reading
 * fails or MD5 is unavailable.
 */
package com.welbebex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static String getFileMd5(File file) {
        String result = null;

        try {
            result = getStreamMd5(new FileInputStream(file));
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getStreamMd5(InputStream inStream) {
        // The stream is read in 8192-byte chunks. For example, a 20000-byte file is fed to the
        // digest as 8192 + 8192 + 3616 bytes.
        byte[] buffer = new byte[8192];
        int len;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            while ((len = inStream.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }

            // The stream is closed on both the success and the failure path, so callers must not
            // reuse it.
            inStream.close();
            return UiUtils.bytesToHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            if(inStream != null) {
                try {
                    inStream.close();
                }catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            return null;
        }
    }

    public static String getStringMd5(String str) {
        String result = null;

        try {
            MessageDigest mMessageDigest = MessageDigest.getInstance("MD5");
            // Hashes the string's bytes in the platform default charset.
            byte[] digest = mMessageDigest.digest(str.getBytes());
            result = UiUtils.bytesToHex(digest);
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }
}
