package com.lanvino.common.controller.im.db;

import android.os.AsyncTask;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.util.Log;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Loads the stored conversations of an owner from the IM database into the IM controller's session
 * list, in the background. Each conversation comes with its newest message only; the others are
 * read when the conversation is opened. The controller is told through loadedSomeSessions and,
 * at the end, finishedLoadSessions (both on the main thread).
 */
public class ImConversationsHistory {

    private static final String TAG = "ImConversationsHistory";

    private IController mController;
    private String mOwner;

    public ImConversationsHistory(IController aController, String aOwner)
    {
        mController = aController;
        mOwner = aOwner;
    }

    public void loadConversations(ConcurrentHashMap<String, ImSession> aSessionList)
    {
        // The controller's loading lock is held from here until finishedLoadSessions, which
        // releases it on the main thread; SMS sync updates wait on it.
        if (Looper.myLooper() == Looper.getMainLooper() && mController.getImCtrl() instanceof ImController)
        {
            ReentrantLock loLoadingLock = ((ImController) mController.getImCtrl()).getLoadingLock();
            // Without the hold check a second call on the same thread would raise the hold count,
            // and the single release in finishedLoadSessions would no longer free the lock.
            // tryLock does not wait if another thread holds it. Off the main thread the lock is
            // not taken at all.
            if (!loLoadingLock.isHeldByCurrentThread())
                loLoadingLock.tryLock();
        }
        new LoadConversationsTask(aSessionList).execute();
    }

    class LoadConversationsTask extends AsyncTask<Void, Void, Void>
    {
        private ConcurrentHashMap<String, ImSession> mSessionList;
        private IImCtrlEvents mImCtrlEvents;

        LoadConversationsTask(ConcurrentHashMap<String, ImSession> aSessionList)
        {
            mSessionList = aSessionList;
            // Read in the constructor, on the thread that calls loadConversations, not on the
            // background thread.
            mImCtrlEvents = mController.getImCtrl().getEvents();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The database is read before the update lock is taken, so the lock covers only the
            // merge and not the query.
            List<ImSession> loConversations = ImDatabaseHelper.getInstance(mController, mOwner).getAllImConversations();
            Lock updateLock = mImCtrlEvents.getImUpdateLock();
            updateLock.lock();
            try
            {
                for (ImSession tImSession : loConversations)
                {
                    String lsKey = mImCtrlEvents.getImSessionKey(tImSession);
                    // A session made in the meantime (a message that arrived during the load) is kept.
                    mSessionList.putIfAbsent(lsKey, tImSession);
                }
            }
            finally
            {
                // Released in finally, so a failing key lookup cannot leave other session updates
                // blocked on this lock.
                updateLock.unlock();
            }
            Log.d(TAG, "loaded " + loConversations.size() + " conversations");
            // Called once, after every conversation is merged. onProgressUpdate is therefore
            // posted before onPostExecute, and loadedSomeSessions runs before
            // finishedLoadSessions.
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            mImCtrlEvents.loadedSomeSessions();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            mImCtrlEvents.finishedLoadSessions();
        }
    }
}
