/*
 * Compares dotted version strings numerically, part by part. It uses that comparison to test
 * whether a given version matches the app's own build version name.
 */
package com.brilarix.csht.util;

import android.text.TextUtils;

import com.brilarix.csht.BuildConfig;

public class VersionUtil {
    public static boolean isVersionEqual(String version) {
        // A null or empty version returns false without any parsing.
        if (!TextUtils.isEmpty(version)) {
            // Matches the app's version by value, not text: "2.6.0" also counts as equal to "2.6"
            // because trailing zero parts are ignored.
            return compareVersion(BuildConfig.VERSION_NAME, version) == 0;
        }
        return false;
    }

    /**
     * @param version1 version1
     * @param version2 version2
     * @return 0 ：相等
     * -1：version1<version2
     * 1: version1>version2
     */
    public static int compareVersion(String version1, String version2) {
        // Identical text returns 0 at once, before any part is parsed.
        if (version1.equals(version2)) {
            return 0;
        } else {
            String[] version1Array = version1.split("\\.");
            String[] version2Array = version2.split("\\.");
            int index = 0;
            int minLen = Math.min(version1Array.length, version2Array.length);
            int diff = 0;
            // Walks the shared parts until one differs, leaving diff as that difference. For
            // "2.10" vs "2.9" it stops at index 1 with diff 1, so 2.10 counts as newer. Every part
            // must be an integer, or parseInt throws.
            while (index < minLen
                    && (diff = Integer.parseInt(version1Array[index])
                    - Integer.parseInt(version2Array[index])) == 0) {
                index++;
            }
            // The shared parts are equal here, so the longer version wins only if a remaining part
            // is above zero. For example, "1.2.1" vs "1.2" gives 1, while "1.2.0" vs "1.2" gives
            // 0.
            if (diff == 0) {
                for (int i = index; i < version1Array.length; i++) {
                    if (Integer.parseInt(version1Array[i]) > 0) {
                        return 1;
                    }
                }
                for (int i = index; i < version2Array.length; i++) {
                    if (Integer.parseInt(version2Array[i]) > 0) {
                        return -1;
                    }
                }
                return 0;
            } else {
                // Reduces the first difference to its sign, so 3 vs 1 returns 1, not 2.
                return diff > 0 ? 1 : -1;
            }
        }
    }
}
