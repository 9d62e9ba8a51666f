/*
 * File helpers for the app's external files area and for deleting directory trees.
 */
package de.ov.epaper.toast;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    public static File getIssueDir(Context context, String dirName) {
        // The mkdirs result is ignored; the File is returned whether or not the directory exists.
        File downloadDir = new File(context.getExternalFilesDir(null), dirName);
        downloadDir.mkdirs();
        return downloadDir;
    }

    public static void deleteDirectory(String dirPath) {
        if (new File(dirPath).exists()) {
            String[] params = new String[3];
            params[0] = "rm";
            params[1] = "-r";
            params[2] = dirPath;
            // The path goes to rm as a separate argument, not through a shell, so spaces in it
            // need no quoting. Failures of rm are not reported.
            Runtime runtime = Runtime.getRuntime();
            // Waits for rm, so the directory is gone on return, then releases the process.
            try {
                Process process = runtime.exec(params);
                process.waitFor();
                process.destroy();
            } catch (IOException e) {
            } catch (InterruptedException e) {
            }
        }
    }

}
