/*
 * Carries a parsed list of SMS threads, the total thread count reported by the server, a
 * sync-completed flag and the paging values of the request. The constructor starts with an empty
 * list, a count of -1 meaning not reported, and apiVersion 1.
 */
package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsThread;

import java.util.ArrayList;
import java.util.Collections;

public class SmsThreadsParsedResult {
    private boolean mServerSideSyncCompleted;
    private ArrayList<SmsThread> mThreads;
    private int mThreadCount;  //total number of threads in the user's account, -1 if not reported

    public int messagesRequested;
    public int offset;
    public int count;
    public int apiVersion;

    public SmsThreadsParsedResult() {
        mThreads = new ArrayList<SmsThread>();
        mThreadCount = -1; //reset count
        apiVersion = 1;
    }

    public boolean getServerSideSyncCompleted() {
        return mServerSideSyncCompleted;
    }

    public void setServerSideSyncCompleted(boolean aServerSideSyncCompleted) {
        mServerSideSyncCompleted = aServerSideSyncCompleted;
    }

    public ArrayList<SmsThread> getThreads() {
        return mThreads;
    }

    public void setThreads(ArrayList<SmsThread> aThreads) {
        mThreads = aThreads;
    }

    public int getThreadCount() {
        return mThreadCount;
    }

    public void setThreadCount(int aThreadCount) {
        mThreadCount = aThreadCount;
    }

    public void reverseThreads() {
        // Reverses the held list in place; setThreads keeps the caller's list reference, so a list
        // passed in earlier is reversed as well.
        Collections.reverse(mThreads);
    }
}
