/*
 * Runs queued IMAP jobs on a background thread. Callers add QueueElements through addToQueue, and
 * run takes them oldest first while holding the IMAPSyncController's monitor, then dispatches each
 * one by its task to calls on that controller. Before most tasks, checkState reopens the store
 * when the controller reports a connection state other than Opened. When run finds the queue
 * empty, the thread interrupts itself and its loop ends, so elements added later are handled only
 * by a newly started thread.
 */
package com.lanvino.common.controller.sync;

import android.util.Log;

import com.lanvino.common.controller.accounts.Account;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.HeaderTerm;

public class IMAPThread extends Thread{
	
	/**
	 * Used as a FIFO queue: elements are appended at the end and removed from index 0.
	 */
	private ArrayList<IMAPSyncController.QueueElement> queue = new ArrayList<IMAPSyncController.QueueElement>();
	
	private IMAPSyncController mIMAPSyncCtrl;
	public IMAPThread(IMAPSyncController ctrl) {
		this.mIMAPSyncCtrl = ctrl;
	}
	
	public void addToQueue(IMAPSyncController.QueueElement elem) {
		queue.add(elem);
	}
	
	/**
	 * Removes and returns the oldest element, or null when the queue is empty; run treats that
	 * null as the signal to stop.
	 */
	private IMAPSyncController.QueueElement getFromQueue() {
		Log.d("IMAPThread", "queue.size(): "+queue.size());
		return queue.size() == 0?null: queue.remove(0);
	}
	
	/**
	 * A failed initStore is only printed, so the task that called this still runs against the
	 * store in whatever state it is in.
	 */
	private void checkState() {
		if(mIMAPSyncCtrl.getIMAPConnectionState() != IMAPSyncController.EIMAPConnectionState.Opened) {			
			try {
				mIMAPSyncCtrl.initStore();
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		super.run();
		
		while(!isInterrupted()) {
			IMAPSyncController.QueueElement elem = null;
			// Taking an element and deciding to stop happen under the controller's lock.
			synchronized(mIMAPSyncCtrl) {
				elem = getFromQueue();
				if(elem == null) {
					Log.i("IMAPThread", "IMAPThread() - empty queue, stopping thread.");
					// Only sets the interrupt flag; the continue below brings the loop back to its
					// test, which then ends it.
					interrupt();
				}
			}
			if(elem == null) {
				continue;
			}
				
				switch (elem._task) {
				case AppendMessages:
					checkState();
					// The same message array is appended to each account's IM folder. Accounts
					// without such a folder are skipped, and a failure for one account does not
					// stop the others.
					for(Account account:elem._accounts) {
						try {
							Folder folder = mIMAPSyncCtrl.getFolderForMessage(account, IMAPSyncController.EIMAPMessageType.IM);
							if(folder == null)
								continue;
							folder.appendMessages(elem._messages);
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
					break;
				case CreateAccountFolder:
					// Create a folder for every account
					checkState();
					List<Account> mListNativeEmailAccounts = elem._accounts;
					for(int i=0; i < mListNativeEmailAccounts.size(); i++) {
						mIMAPSyncCtrl.createIMSingleAccountFolder(mListNativeEmailAccounts.get(i));
					}
					break;
				case CreateFolder:
					
					/*
					 * TODO: Find out is IMSYNC folder is already present for current account or not.
					 * Right now it creates a folder INBOX.IMSYNC irrespective of the present folders for current account.
					*/
					 
					checkState();
					String name = mIMAPSyncCtrl.makeFolderName(new String[] {"INBOX", ".", "IMSYNC"});
					try {
						mIMAPSyncCtrl.createFolder(name);
					} catch (MessagingException e) {
						e.printStackTrace();
					}
					break;
				case DeleteAllMessagesForAccount:
					checkState();
					break;
				case DeleteMessages:
					checkState();
					deleteMessages(elem._messages, elem._accounts);
					break;
				case FetchMessages:
					checkState();
					try {
						mIMAPSyncCtrl.fetchFromIMAP(elem._accounts);
					} catch (MessagingException e) {
						e.printStackTrace();
					}	
					break;
				// Unlike the other tasks, this one skips checkState and calls initStore directly,
				// even when the connection is already Opened.
				case InitStore:
					try {
						mIMAPSyncCtrl.initStore();
					} catch (MessagingException e) {
						e.printStackTrace();
					}	
					break;
				default:
					break;
				}
		}
	}

	/**
	 * Marks the folder's copies of the messages (same CpcExtId) DELETED in each account's IM folder;
	 * the messages are not expunged here.
	 */
	private void deleteMessages(Message[] messages, List<Account> accounts) {
		for(Account account : accounts) {
			try {
				Folder folder = mIMAPSyncCtrl.getFolderForMessage(account, IMAPSyncController.EIMAPMessageType.IM);
				if(folder == null)
					continue;
				// A single DELETED flag, applied with value true to every match below.
				Flags currentFlag = new Flags(Flags.Flag.DELETED);
				// the given messages are built from the IMs: the folder's copies are found by their id
				folder.open(Folder.READ_WRITE);
				for(Message message : messages) {
					// Messages that are null or have no CpcExtId header are skipped. Only the
					// header's first value is searched for, and every folder message carrying it
					// gets flagged.
					String[] extId = message == null ? null : message.getHeader("CpcExtId");
					if(extId != null)
						folder.setFlags(folder.search(new HeaderTerm("CpcExtId", extId[0])), currentFlag, true);
				}
				folder.close(false);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}
}
