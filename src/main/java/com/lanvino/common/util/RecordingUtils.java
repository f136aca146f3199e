/*
 * Manages WAV recordings kept in a folder named after the application under external storage. It
 * builds paths, lists files named rec_*.wav, creates and removes that folder, and renames, checks
 * and deletes single files. viewAll and deleteAll each list the files first and show a centered
 * toast when none exist; otherwise they open a dialog with an HTML listing, or a confirmation
 * whose Yes button deletes the files. A recording is written under a temporary name,
 * rec_temp_<callId>.wav, until renameTempFile moves it to its final name. The bulk deletes skip
 * those temporary names.
 */
package com.lanvino.common.util;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;

/*
 * This helper is used to delete and review all the recorded wav files.
 */
public class RecordingUtils {
    private static final String TAG = "RecordingUtils";
    /**
     * Callers pass the byte count divided by 1024 with integer division, so 1536 bytes prints as
     * "1 KB" and 2097152 bytes as "2,048 KB" (the grouping separator follows the locale).
     */
    private static final DecimalFormat sSizeFmt = new DecimalFormat("###,###,### KB");
    
    /**
     * The filter also matches temporary files such as rec_temp_0.wav. Returns null when the folder
     * is not a directory or the listing fails; every caller in this class turns null into a count
     * of zero.
     */
    public static File[] getRecordingFiles() { 
        // a filter class
        FilenameFilter wavFilter = new FilenameFilter() {
            public boolean accept(File file, String name) {
                return name.startsWith("rec_") && name.endsWith(".wav"); 
            } 
        }; 
        // get the file by the filter 
        final File folder = new File(getRecordingFolder());
        final File[] files;
        if(!folder.isDirectory()) {
            files = null;
        } else {
            File[] tmpFiles = null;
            // listFiles itself returns null on an I/O error, and any thrown exception is
            // swallowed, so both cases leave tmpFiles null.
            try { tmpFiles = folder.listFiles(wavFilter); } catch(Exception e) { /* skip */ } 
            files = tmpFiles;
        }
        
        return files;
    }
    
    /**
     * The array must not be null; callers only reach this after checking that the count is above
     * zero.
     */
    private static long getTotalSizeBytes(final File[] files) {
        long sizeBytes = 0;
        for(final File file : files) {
            sizeBytes += file.length();
        }
        
        return sizeBytes;
    }
    
    /**
     * Names starting with rec_temp_ are skipped and counted in neither total. An exception from
     * delete counts as a failure. Example: five files with one temporary, three deleted and one
     * failing give the deleted message formatted with 3, a newline, then the failure message
     * formatted with 1.
     */
    private static String deleteFiles(final File[] files) {
        Log.d(TAG, "deleteFiles()");
        int deletedCount = 0;
        int failedCount = 0;
        
        for(final File file : files) {
            
            if(file.getName().startsWith("rec_temp_")) {
                continue;
            }
            
            boolean success = false;
            try {
                Log.d(TAG, "Deleting file: " + file.getPath());
                success = file.delete();
            } catch(Exception e) {
                Log.e(TAG, "Unable to delete file: " + file.getName());
            }
            
            if(success) {
                deletedCount++;
            } else {
                failedCount++;
            }
        }
        
        final StringBuilder msg = new StringBuilder();
        msg.append(String.format(Utils.getResourceString("msgDeletedRecordings"), deletedCount));
        
        if(failedCount != 0) {
            msg.append("\n");
            msg.append(String.format(Utils.getResourceString("msgFailedToDeleteRecordings"), failedCount));
        }
        
        return msg.toString();
    }
    
    private static void showNotification(final Context context, final String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    /**
     * Falls back to "/sdcard" when the platform returns an empty path.
     */
    public static String getExternalStoragePath() {
        String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (TextUtils.isEmpty(extPath)) {
            extPath = "/sdcard";
        }
        return extPath;
    }
    
    /**
     * canWrite is also false when the path does not exist, so a missing mount counts as
     * unavailable.
     */
    public static boolean isStorageAvailable() {
        final File extPath = new File(getExternalStoragePath());
        return extPath.canWrite();
    }
    
    public static String getAppFolderName() {
        return Utils.getApplicationName();
    }
    
    /**
     * The result is the storage path, a separator and the application name, for example "/sdcard"
     * plus "/" plus that name.
     */
    public static String getRecordingFolder() {
        return new StringBuilder().append(getExternalStoragePath()).append(File.separatorChar).append(getAppFolderName()).toString();
    }

    /**
     * No check is made on fileName, so a bare file name is expected; an empty name yields the
     * folder path followed by a separator.
     */
    public static String getAbsolutePath(String fileName) {
        return new StringBuilder().append(getRecordingFolder()).append(File.separatorChar).append(fileName).toString();
    }

    /**
     * Returns true at once when the folder is already a directory. mkdir creates only the last
     * level, so this fails if the storage path itself is missing.
     */
    public static boolean createRecordingFolder() {
        boolean success = false;
        
        final File folder = new File(getRecordingFolder());
        
        try {         
            success = folder.isDirectory();
            if(!success) {
                Log.d(TAG, "Creating folder: " + folder.getPath());
                success = folder.mkdir();
            }
        } catch(Exception e) { /* skip */ }
        
        if(!success) {
            Log.e(TAG, "Unable to create folder: " + folder.getPath());
        }
        
        return success;
    }
    
    /**
     * Returns true when there is no directory to remove. File.delete removes only an empty
     * directory, so any file left behind, such as a skipped temporary recording, makes this fail
     * and log an error.
     */
    public static boolean removeRecordingFolder() {
        boolean success = false;
        
        final File folder = new File(getRecordingFolder());
        
        try {         
            success = !folder.isDirectory();
            if(!success) {
                Log.d(TAG, "Removing folder: " + folder.getPath());
                success = folder.delete();
            }
        } catch(Exception e) { /* skip */ }
        
        if(!success) {
            Log.e(TAG, "Unable to remove folder: " + folder.getPath());
        }
        
        return success;
    }
    
    public static boolean viewAll(final Context context) {
        Log.d(TAG, "viewAll()");
        
        final File[] files = getRecordingFiles();
        final int fileCount = files != null ? files.length : 0;
        
        if(fileCount == 0) {
            showNotification(context, Utils.getResourceString("msgNoRecordingsAvailable"));
            return false;
        }
        
        // The total is computed before the loop so it can go into the closing summary line.
        final String totalSizeKB = sSizeFmt.format(getTotalSizeBytes(files) / 1024);
        
        final StringBuilder msg = new StringBuilder();
        // Html.fromHtml ignores plain newlines, so <br> tags do the line breaks; the "\n" only
        // keeps the source readable.
        msg.append(getRecordingFolder() + ":<br>\n<br>\n");

        for(final File file : files) {
            msg.append("<a href=\"file:" + file.getPath() + "\">" + file.getName() + "</a> ");
            msg.append(sSizeFmt.format(file.length() / 1024) + "<br>\n");
        }
        
        msg.append("<br>\n");
        msg.append(String.format(Utils.getResourceString("msgTotalRecordings"), fileCount, totalSizeKB));
        
        // build dialog
        final String title = Utils.getResourceString("tViewRecordings");
        
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a root, so the layout gets no parent layout parameters.
        final View inflatedView = layoutInflater.inflate(Utils.getResourceLayoutId("view_recordings"), null);
        final FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(inflatedView);
        
        final TextView textView = (TextView)inflatedView.findViewById(Utils.getResourceId("tvViewRecordings"));
        // A monospace face lines up the name and size columns of the listing.
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setText(Html.fromHtml(msg.toString()), BufferType.SPANNABLE);
        
        // The view is detached again so the dialog can take it as its content, since a view that
        // still has a parent cannot be added to another one.
        frameLayout.removeView(inflatedView);
        
        Builder builder = new Builder(context);
        builder
            .setTitle(title)
            .setView(inflatedView)
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // The empty listener leaves the button to its default behaviour of closing the
                // dialog.
                public void onClick(DialogInterface dialog, int whichButton) { }})
        ;
        
        builder.create().show();
        return true;
    }

    /**
     * Returns true once the confirmation is shown, not after any file is deleted.
     */
    public static boolean deleteAll(final Context context) {
        Log.d(TAG, "deleteAll()");
        
        final File[] files = getRecordingFiles();
        final int fileCount = files != null ? files.length : 0;
        
        if(fileCount == 0) {
            showNotification(context, Utils.getResourceString("msgNoRecordingsAvailable"));
            return false;
        }
        
        final String totalSizeKB = sSizeFmt.format(getTotalSizeBytes(files) / 1024);
        final String message = String.format(Utils.getResourceString("msgTotalRecordings"), fileCount, totalSizeKB);
        final String confirmMessage = Utils.getResourceString("msgAreYouSureToDeleteAll");
        
        // build dialog
        final String title = Utils.getResourceString("tDeleteRecordings");
        
        Builder builder = new Builder(context);
        builder
            .setTitle(title)
            .setMessage(message + "\n\n" + confirmMessage)
            .setCancelable(true)
            
            .setPositiveButton(Utils.getResourceString("tYes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The files are listed again on confirmation because the folder may have
                    // changed while the dialog was open.
                    final File[] files = getRecordingFiles();
                    final int fileCount = files != null ? files.length : 0;
                    if(fileCount != 0) {
                        // The toast uses the context from Utils rather than the one passed in.
                        showNotification(Utils.getContext(), deleteFiles(files));
                    }
                    
                    // Folder removal runs even when no files were found at confirmation time.
                    removeRecordingFolder();
                }})
            
            .setNegativeButton(Utils.getResourceString("tNo"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {  }})
        ;
        
        builder.create().show();
        return true;
    }
    
    
    //------------------------------------------------------------------------------------------------------------
    
    
    public static String getTempFileName(final int callId) {
        // A callId of 2 gives "rec_temp_2.wav", which getRecordingFiles also matches.
        return "rec_temp_" + callId + ".wav";
    }
    
    public static String getTempFileAbsolutePath(final int callId) {
        return getAbsolutePath(getTempFileName(callId));
    }
    
    public static String getFileNameFromCallLogId(final int callLogId) {
        // A callLogId of 15 gives "rec_15.wav".
        return "rec_" + callLogId + ".wav";
    }

    /**
     * Returns false when the new name is empty, when no regular temporary file exists for callId,
     * or when renameTo fails. Both paths sit in the recording folder.
     */
    public static boolean renameTempFile(final int callId, final String newFileName) {
        boolean success = false;

        if (TextUtils.isEmpty(newFileName)) {
            Log.e(TAG, "newFileName is empty");
            return success;
        }
        
        try {
            File srcFile = new File(getTempFileAbsolutePath(callId));
            File destFile = new File(getAbsolutePath(newFileName));
            if (!srcFile.isFile()) {
                return success;            
            }
            success = srcFile.renameTo(destFile);
            if (!success) {
                Log.e(TAG, "Unable to rename recording file: " + srcFile.getName());
                return success;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to rename recording file", e);
        }
        return success;
    }

    public static boolean fileExists(String fileName) {
        boolean result = false;
        
        if (TextUtils.isEmpty(fileName)) {
            return result;
        }
        
        String filePath = getAbsolutePath(fileName);
        File file = new File(filePath);
        
        try {
            // isFile is false for a directory of that name as well as for a missing file.
            result = file.isFile();
        } catch(Exception e) { /* skip */ }

        return result;
    }
    
    /**
     * Unlike deleteFiles, this does not skip temporary names, which is why deleteTempFiles can use
     * it.
     */
    public static boolean deleteFile(String fileName) {
        boolean result = false;
        
        if (TextUtils.isEmpty(fileName)) {
            return result;
        }
        String filePath = getAbsolutePath(fileName);
        File file = new File(filePath);
        
        try {
            if (file.isFile()) {
                result = file.delete();
            }
        } catch (Exception e) { /* skip */ }

        return result;
    }
    
    /**
     * Does nothing when storage is not writable or no recordings exist. The summary returned by
     * deleteFiles is discarded, and temporary files stay in place, so folder removal fails while
     * any remain.
     */
    public static void deleteAllRecordings(final boolean removeFolder) {
        Log.d(TAG, "deleteAllRecordings()");
        
        if(!isStorageAvailable()) {
            return;
        }
        
        final File[] files = getRecordingFiles();
        final int fileCount = files != null ? files.length : 0;
        
        if(fileCount == 0) {
            return;
        }
        
        Log.d(TAG, "Deleting " + fileCount + " recording files");
        deleteFiles(files);
        
        if(removeFolder) {
            removeRecordingFolder();
        }
    }
    
    public static void deleteAllRecordings() {
        // By default the now empty folder is removed as well.
        deleteAllRecordings(true);
    }
    
    public static void deleteTempFiles() {
        Log.d(TAG, "deleteTempFiles()");

        if (!isStorageAvailable()) {
            return;
        }
        // Only callIds 0 to 3 are tried; temporary files for any other id are left in place.
        for (int i = 0; i < 4; i++) {
            deleteFile(getTempFileName(i));
        }
    }

}
