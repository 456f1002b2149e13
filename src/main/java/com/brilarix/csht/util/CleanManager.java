/*
 * Measures and deletes the app's internal and external cache directories, plus the webview
 * databases and the app_webview directory next to the files directory. Sizes are summed
 * recursively over all files and formatted into a string such as 512B or 1.2MB.
 */
package com.brilarix.csht.util;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 缓存大小与清理（含 webview 缓存）
 */
public class CleanManager {

    public static String getTotalCacheSize(Context context) {
        // getExternalCacheDir can return null; getFolderSize counts a null or missing file as 0.
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
        // app_webview lives in the app's data directory, which is the parent of getFilesDir().
        File webview = new File(context.getFilesDir().getParentFile(), "app_webview");
        deleteContents(webview);
        webview.delete();
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        // Children are removed before their directory because File.delete fails on a non-empty
        // directory. The directory passed in is kept, and a null or unreadable one is skipped.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }

    /** 如 512B、1.2MB */
    private static String getFormatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int i = 0;
        // Division stops at GB. For example, 1,258,291 bytes is 1228.8 KB, which one more division
        // makes 1.2 MB.
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        // Rounds to one decimal, half up, with no exponent notation.
        return new BigDecimal(value).setScale(1, RoundingMode.HALF_UP).toPlainString() + units[i];
    }
}
