/*
 * Loads small contact photos in the background for ImageViews, with at most one shared task stored
 * in Instance at a time. queueWork adds a unit to that task's queue, or creates and starts a new
 * task when there is none. doInBackground drains the queue: it loads each photo through the
 * contacts controller, stores it on the contact and posts a Runnable that puts the bitmap in the
 * view. InstanceLock guards Instance; queueWork holds it while reading Instance and adding work,
 * and the worker holds it while setting Instance back to null.
 */
package com.lanvino.common.controller.contact.local.data;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.ContactsController_new;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

// Starts with a queue of image view objects - could be a queue of Contact objects
// Executes a runnable that lasts for as long as the queue isn't empty
// to get the image file and display it in the ImageView once loaded
class AsyncPhotoLoader extends AsyncTask<Void,Void,Void> {

	static AsyncPhotoLoader Instance = null;
	static ReentrantLock InstanceLock = new ReentrantLock();
	/**
	 * Both references are weak, so a queued unit does not keep a recycled view or a dropped
	 * contact in memory; a unit whose view or contact has been collected is skipped.
	 */
	static class WorkUnit {
		public WeakReference<ImageView> mIv = null;
		public WeakReference<ContactDataBase> mContactData = null;
		
		public WorkUnit(WeakReference<ImageView> aIv, WeakReference<ContactDataBase> aContactData) {
			mIv = aIv;
			mContactData = aContactData;
		}
	};
	
	private ConcurrentLinkedQueue<WorkUnit> mWork = new ConcurrentLinkedQueue<WorkUnit>();
	/**
	 * Created by the first queueWork call for this task, on that caller's thread, so the posted
	 * Runnables run on that thread's Looper.
	 */
	private Handler mHandler;
	private boolean useNewContactController = true;
	
	public synchronized static void queueWork(
			WeakReference<ImageView> aIv,
			WeakReference<ContactDataBase> aContactData) {		
		boolean mustStart = false;
		InstanceLock.lock();
		try {
	        if (Instance == null) {
	        	Instance = new AsyncPhotoLoader();
	            mustStart = true;
	        } 
            Instance.mWork.add(new WorkUnit(aIv, aContactData));
           
            if (Instance.mHandler == null) {
                Instance.mHandler = new Handler();
            }            
            if (mustStart) {
            	// From Honeycomb on, execute() runs tasks one at a time on a serial executor;
            	// THREAD_POOL_EXECUTOR lets this loader run alongside other AsyncTasks.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	    Instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
            	} else {
            	    Instance.execute();
            	}
            }
		} finally {
			InstanceLock.unlock();
		}
	}
	
	@Override
	protected Void doInBackground(final Void... params) {
        while (!mWork.isEmpty()) {
        	// Releases the lock taken at the end of the previous pass, which happens when new work
        	// arrived after the queue looked empty.
        	if (InstanceLock.isHeldByCurrentThread()) {
        		InstanceLock.unlock();
        	}
	        final WorkUnit lWork = mWork.poll();
	        final ContactDataBase lContactData = lWork.mContactData.get();
	        final ImageView lIv = lWork.mIv.get();
	        
	        if (lContactData == null) {
	        	continue;
	        }
	        if (lIv == null) {
	        	continue;
	        }
	        // getPhotoAsync sets the view's tag to the contact id; a different tag means the view
	        // now shows another contact, so nothing is loaded for it.
	        if (lIv.getTag().equals(lContactData.getId())) {
		        if(!useNewContactController)
		        {
		        	lContactData.setPhoto(ContactsController.loadSmallPictureForContactId(lContactData.getId()));
		        	
		        }
		        else
		        {
		        	lContactData.setPhoto(ContactsController_new.loadSmallPictureForContactId(lContactData.getId()));
		        }
		        // Records the result so that getPhotoAsync stops queueing this contact once no
		        // photo was found.
		        if (lContactData.getPhoto() == null) {
		        	lContactData.setHasPhoto(false);
		        }
		        else
		        {
		        	lContactData.setHasPhoto(true);
		        }
		        
		        // The view is touched only inside the Runnable, and the tag is checked again there
		        // because the view may be rebound while the post waits.
		        mHandler.post(new Runnable() {
		            public void run() {
		            	if (lContactData.getPhoto() == null) {
		            		return;
		            	}
		            	if (lIv == null) {
		            		return;
		            	}
		            	
		            	if (lIv.getTag().equals(lContactData.getId())) {
		            		lIv.setImageBitmap(lContactData.getPhoto());
		            	}
		            }
		        });        
		        // When the queue looks empty, the lock is taken here so the loop ends while
		        // already holding it; if more work came in, the next pass releases it.
		        if (mWork.isEmpty()) {
		        	InstanceLock.lock();
		        }    
	        }        
        }
        
        // The lock is already held when the last unit taken ran through the branch above; if that
        // unit was skipped it is taken here before Instance is cleared.
        if (!InstanceLock.isHeldByCurrentThread()) {
        	InstanceLock.lock();
        }
        try {
        	Instance = null;
        } finally {
        	InstanceLock.unlock();
        }
        return null;
	}
}
