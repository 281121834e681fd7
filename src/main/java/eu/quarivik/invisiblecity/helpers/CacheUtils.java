/*
 * Builds paths to files in one subfolder of the app's cache directory and empties that subfolder
 * on a background thread. Both methods spell out the same folder name, so a change to it must be
 * made in both places.
 */
package eu.quarivik.invisiblecity.helpers;

import android.os.AsyncTask;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;

public class CacheUtils {

    public static File tempFile(String fileName){
        // Only builds the path: it creates neither the file nor the folder.
        return new File(Utils.getApp().getCacheDir() + File.separator+
                "invisible_temporary_folder", fileName);
    }

    public static void clearTempFolder(){
        // Returns as soon as the task is queued, so files may still exist right after this call.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                FileUtils.deleteFilesInDir(Utils.getApp().getCacheDir() + File.separator+
                        "invisible_temporary_folder");
                return null;
            }
        }.execute();
    }
}
