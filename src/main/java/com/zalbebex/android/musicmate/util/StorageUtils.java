/*
 * Tracks how many downloads have been used against a fixed allowance of 50. The count is kept as a
 * decimal number in a hidden file at the root of external storage. Reading creates the file empty
 * when it is missing, and incrementing reads the count and then overwrites the file.
 */
package com.zalbebex.android.musicmate.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

public class StorageUtils {
    private static final String TAG = StorageUtils.class.getSimpleName();
    private static final String DL_COUNT_FILENAME = ".dl_count";

    private static int getDownloadCount() {
        int downloadCount = 0;
        File storageDirectory = Environment.getExternalStorageDirectory();
        File dl_count = new File(storageDirectory, DL_COUNT_FILENAME);
        if (dl_count.exists()) {
            // The \A delimiter makes the whole file a single token, so an empty file yields null
            // and a count of 0.
            try (final Scanner sc = new Scanner(dl_count).useDelimiter("\\A")) {
                String nextLine = sc.hasNext() ? sc.next().trim() : null;
                if (!TextUtils.isEmpty(nextLine)) {
                    // isDigitsOnly rejects signs, so "-5" goes to the else branch. A digit string
                    // too large for int throws, is caught, and leaves the count at 0.
                    if (TextUtils.isDigitsOnly(nextLine)) {
                        int count = Math.max(0, Math.abs(Integer.parseInt(nextLine)));
                        downloadCount = count;
                    } else {
                        // A tampered counter counts as the whole limit used up
                        downloadCount = 50;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            initDownloadCounter();
        }

        return downloadCount;
    }

    public static int getRemainingDownloads() {
        // A stored 12 gives 38 remaining; the result goes negative once the stored count passes
        // 50.
        return 50 - getDownloadCount();
    }

    public static void incrementDownloadCount() {
        // A missing file reads as 0 and is created, so the first increment writes "1". The file is
        // replaced, not appended to.
        final int count = getDownloadCount();
        final int newCount = count + 1;
        File storageDirectory = Environment.getExternalStorageDirectory();
        File dl_count = new File(storageDirectory, DL_COUNT_FILENAME);

        try {
            FileWriter writer = new FileWriter(dl_count);
            writer.write(String.valueOf(newCount));
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initDownloadCounter() {
        File storageDirectory = Environment.getExternalStorageDirectory();
        File dl_count = new File(storageDirectory, DL_COUNT_FILENAME);
        if (!dl_count.exists()) {
            try {
                dl_count.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
