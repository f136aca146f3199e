package com.lanvino.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Records that a crash happened, then hands off to the previous default handler. That handler is
 * captured when this object is created, so create it before installing it.
 */
public class BriaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
            LogUtils.logMemoryInfo();
        Log.w("BriaExceptionHandler", "########## Bria unexpected exception ###########");
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String stacktrace = result.toString();
        Log.w("BriaExceptionHandler", stacktrace);
        printWriter.close();
        
        // if user hasn't chosen to send logs at the moment, we'll prompt him on next application start 
        if (readSettingFromFile().equals("no")) {
            writeSettingToFile("yes", Utils.getFilesDirectory() + "/sendLogs");
        }
        
        // Delegating keeps the platform's normal crash behaviour. This throws if no default
        // handler existed when this object was created.
        defaultUEH.uncaughtException(thread, ex);
    }
    
    /**
     * Writes text setting to a file on local disk.
     * 
     * @param askToSendLogs askToSendLogs state to be written
     * @param filename to be written to. It is best to pick return value of Utils.getFilesDirectory() as a base path for the file.
     */
    private static void writeSettingToFile(String askToSendLogs, String filename) {
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(filename), 16 * 1024);
            bos.write(askToSendLogs);
            bos.flush();
            bos.close();
            
            if (askToSendLogs.contentEquals("yes")) {
                Log.d("BriaExceptionHandler", "User will be asked to send logs on next application start");
            }
        } catch (IOException e) {
            Log.e("BriaExceptionHandler", "Unable to write settings to file: " + filename, e);
        }
    }
    
    /**
     * Returns previously saved sendLogs setting and erases it - setting it back to "no" again
     * @return the stored setting, "no" in case the file does not exist or cannot be read
     */
    public static String readSettingAndResetIfSet() {
        String sendLogsFilePath = Utils.getFilesDirectory() + "/sendLogs";
        String value = readSettingFromFile();
        
        if (value.contentEquals("yes")) {
            writeSettingToFile("no", sendLogsFilePath);
        }
        
        return value;
    }
    
    /**
     * Returns program's "sendLogs" setting stored as a files parameter.
     * This setting is used to indicate if user should be asked to send the logs (after an unhandled exception/crash).
     * @return "yes" if user should be asked to send logs; "no" in case the file does not exist or cannot be read.
     */
    private static String readSettingFromFile() {
        // A missing file, an empty file or a read error all give "no".
        String askToSendLogs = "no"; // default value that is returned on all errors
        String sendLogsFilePath = Utils.getFilesDirectory() + "/sendLogs";
        
        File sendLogsFile = new File(sendLogsFilePath);
        if (sendLogsFile.exists()) {
            
            try {
                BufferedReader bis = new BufferedReader(new FileReader(sendLogsFilePath), 16 * 1024);
                askToSendLogs = bis.readLine();
                bis.close();
                if (askToSendLogs == null) {
                    askToSendLogs = "no";
                }
            } catch (IOException e) {
                Log.w("BriaExceptionHandler", "Unable to read settings file: " + sendLogsFilePath);
                askToSendLogs = "no";
            }            
        }
        
        return askToSendLogs;
    }
}
