/*
 * Reads and writes whole files as UTF-8 text, and finds a subdirectory of the app's internal files
 * directory, creating it when needed. None of these methods throws. Each logs the error and
 * returns a marker instead ("" for the directory, null for a read, false for a write), so callers
 * must check what they get back.
 */
package com.baidu.soleagencysdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件读写
 */
public class FileUtil {

    /**
     * @param subDir 子目录
     * @return 应用私有目录下的子目录（不存在则创建），结尾包含分隔符/；没有可用目录时返回 ""
     */
    public static String getAvailableDir(String subDir) {
        Context context = AppContext.getContext();
        // Until AppContext has a context there is no directory to give, so "" is returned.
        if (context == null) {
            return "";
        }

        File dir = new File(context.getFilesDir(), subDir);
        // An existing directory is accepted as it is. mkdirs also creates missing parents. If a
        // plain file has that name, both checks fail and the method gives "".
        if (dir.isDirectory() || dir.mkdirs()) {
            // The trailing slash lets callers append a file name directly. For example, "logs"
            // gives ".../files/logs/".
            return dir.getAbsolutePath() + "/";
        }

        return "";
    }

    /**
     * @return 文件内容；文件不存在或读取失败时返回 null
     */
    public static String read(String path) {
        File file = new File(path);
        // A missing path and a directory both give null without logging, the same as a failed
        // read, so callers cannot tell these cases apart.
        if (!file.isFile()) {
            return null;
        }

        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The loop copies only the count that each read returns and stops at -1.
            while ((count = in.read(buffer)) != -1) {
                content.write(buffer, 0, count);
            }
            // The bytes are decoded once, as a whole, so a multi-byte UTF-8 character split across
            // two 4096-byte chunks still comes out intact.
            return new String(content.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.logException(e);
            return null;
        }
    }

    /**
     * @return true - 写入成功, 否则 - 失败
     */
    public static boolean write(String path, String content) {
        // FileOutputStream truncates an existing file, so the content replaces it. A parent
        // directory that does not exist makes the open fail, and the method returns false.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            LogUtil.logException(e);
            return false;
        }
    }

    public static boolean isExternalStorageMounted() {
        // Only the exact MEDIA_MOUNTED state counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
