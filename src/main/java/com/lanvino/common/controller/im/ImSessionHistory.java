package com.lanvino.common.controller.im;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class ImSessionHistory implements IImSessionHistory {
	private final String LOG_TAG = "ImHistory";

	private final String TMP_FILENAME = "ImHistory{%s%s}.dat";
	private final String TMP_FILENAME_OLD = "ImHistory.dat";

	private final String TAG_BEGIN = "#B#"; 
	private final String TAG_SESSION = "#S#"; 
	private final String TAG_INSTANT_MESSAGE = "#M#";
	private final String TAG_SESSION_END = "#L#";
	private final String TAG_FILE_END = "#E#";
	private final String FIELD_SEPARATOR = "#!#!#";
	private final char LINE_SEPARATOR = '\u0001';
	private final char FILE_NEW_LINE = '\n';

	final private int BUFFER_SIZE = 8192;

	private boolean mMultipleNamingSessions = false;

	private static ImSessionHistory mSingletonInstance = null;
	private Context mContext;
	private IController mController;

	public SaveImSessionsTask mSaveImSessionsTask = null;
	public LoadImSessionsTask mLoadImSessionsTask = null;

	private boolean saveQueued = false;
	private boolean hasLoaded = false;

	private ImSessionHistory(IController aController) {
		mController = aController;
		mContext = mController.getContext();
		ISettingsCtrlActions lSettingsActions = mController.getSettingsCtrl().getEvents();
		mMultipleNamingSessions = lSettingsActions.getBool(ESetting.MultipleImSessionSave);
	}

	public static ImSessionHistory getInstance(IController aController) {
		if (mSingletonInstance == null) {
			mSingletonInstance = new ImSessionHistory(aController);
		}
		return mSingletonInstance;
	}

	/**
	 * Load IM sessions from persistent file into a hash table
	 */
	public void loadImSessionList(ConcurrentHashMap<String, ImSession> aSessionList, ImSessionHistoryCallback imSHCallback) {
		// start a load only if no load task exists yet
		if (mLoadImSessionsTask == null) {
			mLoadImSessionsTask = new LoadImSessionsTask(aSessionList, mController.getImCtrl().getEvents(), imSHCallback);
			if (mSaveImSessionsTask == null) {
				mLoadImSessionsTask.execute();
			}
			hasLoaded = true;
		}
	}

	public void cancelLoadTask() {
		if (mLoadImSessionsTask != null) {
			mLoadImSessionsTask.cancel(true);
			mLoadImSessionsTask = null;
			if (mSaveImSessionsTask != null && mSaveImSessionsTask.getStatus() == AsyncTask.Status.PENDING) {
				mSaveImSessionsTask.execute();
			}
		}
	}

	/**
	 * Save IM sessions to persistent file
	 */
	public void saveImSessionList() {
		// Only allow this if loadImSessionList has been run
		if (!hasLoaded || mSaveImSessionsTask != null) {
			saveQueued = true;
		} else {
			mSaveImSessionsTask = new SaveImSessionsTask(mController.getImCtrl().getEvents());
			if (mLoadImSessionsTask == null) {
				mSaveImSessionsTask.execute();
			}
		}
	}

	private String getFileName(EFileAction aFileAction) {
		String lsReturnString = String.format(TMP_FILENAME, "", "");
		if (mMultipleNamingSessions) {
			IAccountsCtrlActions lAccountsCtrlActions = mController.getAccountsCtrl().getEvents();
			Account loAccount = lAccountsCtrlActions.getPrimaryAccount();
			if (loAccount != null) {
				String lsTmpFilename = String.format(TMP_FILENAME, "_", loAccount.getUserName());
				if (aFileAction == EFileAction.Load) {
					// If a file name with the account exists use it, otherwise return the one without
					if (fileExists(lsTmpFilename)) {
						lsReturnString = lsTmpFilename;
					}
				} else { // Saving
					// first delete the file without account
					if (fileExists(lsReturnString)) {
						deleteFile(lsReturnString);
					}
					// return filename with account
					lsReturnString = lsTmpFilename;
				}
			}
		}

		// Remove the legacy history file when saving
		if (aFileAction == EFileAction.Save && fileExists(TMP_FILENAME_OLD)) {
			deleteFile(TMP_FILENAME_OLD);
		}

		return lsReturnString;
	}

	private String getFilePath(String aFileName) {
		String lsReturnValue = null;
		if (mContext != null) {
			lsReturnValue = String.format("%s%s%s", mContext.getFilesDir().getAbsolutePath(), File.separatorChar, aFileName);
		}
		return lsReturnValue;
	}

	private boolean fileExists(String aFileName) {
		File loFile = new File(getFilePath(aFileName));
		return loFile.exists();
	}

	private boolean deleteFile(String aFileName) {
		File loFile = new File(getFilePath(aFileName));
		return loFile.delete();
	}

	private String[] parseLine(String aLine) {
		return aLine.split(FIELD_SEPARATOR);
	}

	private Account getAccount(String aAccountId) {
		Account loReturnValue = null;
		// get list of all accounts
		List<Account> lAccounts = mController.getAccountsCtrl().getEvents().getAccounts();

		// loop through list of accounts and check for input nickname
		for (Account tAccountReadOnly : lAccounts) {
			if (tAccountReadOnly.getNickname().equals(aAccountId)) {
				loReturnValue = tAccountReadOnly;
				break;
			}
		}

		return loReturnValue;
	}

	private ImSession.ESessionType getSessionType(String aSessionType) {
		ImSession.ESessionType loReturnValue = ImSession.ESessionType.eIM;

		int liSessionType = 1;
		if (TextUtils.isDigitsOnly(aSessionType)) {
			liSessionType = Integer.parseInt(aSessionType);
		}
		if (liSessionType == 0) {
			loReturnValue = ImSession.ESessionType.eSMS;
		}

		return loReturnValue;
	}

	private InstantMessage.EInstantMessageType getInstantMessageType(int aInstantMessageType) {
		InstantMessage.EInstantMessageType loReturnValue = InstantMessage.EInstantMessageType.Incoming;
		if (aInstantMessageType > 0) {
			loReturnValue = InstantMessage.EInstantMessageType.Outgoing;
		}
		return loReturnValue;
	}

	private IImManager.EImErrorType getErrorType(int aErrorType) {
		IImManager.EImErrorType loReturnValue = IImManager.EImErrorType.eNoError;
		return loReturnValue;
	}

	class LoadImSessionsTask extends AsyncTask<Void, Integer, Pair<Integer, Integer>> {
		ConcurrentHashMap<String, ImSession> mSessionList = null;
		IImCtrlEvents mImCtrlEvents = null;
		ImSessionHistoryCallback mImSHCallback = null;
		public LoadImSessionsTask(ConcurrentHashMap<String, ImSession> aSessionList, IImCtrlEvents aImCtrlEvents, ImSessionHistoryCallback  imSHCallback) {
			mSessionList = aSessionList;
			mImCtrlEvents = aImCtrlEvents;
			mImSHCallback = imSHCallback;
		}

		@Override
		protected Pair<Integer, Integer> doInBackground(Void... params) {
			Pair<Integer, Integer> loReturnPair = null;
			Log.d(LOG_TAG, "Starting load IM sessions task.");
			if (mSessionList != null) {
				Log.d(LOG_TAG, "Acquiring IM update lock.");
				Lock updateLock = mImCtrlEvents.getImUpdateLock();
				try {
					updateLock.lockInterruptibly();
				} catch (InterruptedException e) {
					return loReturnPair;
				}
				Log.d(LOG_TAG, "Acquired IM update lock.");
				try {
					readFile();
				} finally {
					Log.d(LOG_TAG, "Releasing IM update lock.");
					updateLock.unlock();
				}

				int lNumberOfUnreadIM = 0;
				int lNumberOfUnreadSMS = 0;

				// Count up all the unread messages
				for (ImSession tImSession : mSessionList.values()) {
					if (tImSession.getSessionType() == ImSession.ESessionType.eIM) {
						lNumberOfUnreadIM += tImSession.getNumberOfUnreadMessages();
					} else {
						lNumberOfUnreadSMS += tImSession.getNumberOfUnreadMessages();
					}
				}
				loReturnPair = new Pair<Integer, Integer>(lNumberOfUnreadIM, lNumberOfUnreadSMS);
			}
			return loReturnPair;
		}

		private void readFile() {
			ArrayList<InstantMessage> lInstantMessages = new ArrayList<InstantMessage>();
			String lsFileName = getFileName(EFileAction.Load);
			if (!fileExists(lsFileName)) {
				if (fileExists(TMP_FILENAME_OLD)) {
					lsFileName = TMP_FILENAME_OLD;
				} else {
					lsFileName = null;
				}
			}

			if (lsFileName != null) {
				try {
					boolean lbSuccess = true;
					FileInputStream lFileInputStream = mContext.openFileInput(lsFileName);
					InputStreamReader lInputStreamReader = new InputStreamReader(lFileInputStream);
					BufferedReader lBufferedReader = new BufferedReader(lInputStreamReader, BUFFER_SIZE);

					String lsLineContent = lBufferedReader.readLine();
					if (lsLineContent != null && lsLineContent.equals(TAG_BEGIN)) {
						Account lAccount = null;
						ImSession.ESessionType lSessionType = null;
						ImSession lImSession = null;
						String lsAddress = "";

						while (lbSuccess == true) {
							lsLineContent = lBufferedReader.readLine();
							if (lsLineContent != null) {
								String[] loLineContent;
								if (lsLineContent.startsWith(TAG_SESSION)) {
									loLineContent = parseLine(lsLineContent);
									//Incorrect field count
									if (loLineContent == null || TextUtils.isEmpty(loLineContent[1]) || TextUtils.isEmpty(loLineContent[2])
											|| TextUtils.isEmpty(loLineContent[3]) || TextUtils.isEmpty(loLineContent[4])) {
										lbSuccess = false;
										continue;
									}

									lAccount = getAccount(loLineContent[1].trim());
									String lAccountId = loLineContent[1].trim();
									lSessionType = getSessionType(loLineContent[2].trim());
									lsAddress = loLineContent[3].trim();
									String MUCRoom = null;
									int nNumberOfUnreadMessages = Integer.parseInt(loLineContent[4].trim());
									if(loLineContent.length > 7) {// optional MUC room field
										MUCRoom = loLineContent[7].trim();
										if (MUCRoom.equals("")) {
											MUCRoom = null;
										}
									}
									lImSession = mImCtrlEvents.getImSessionOrCreateNew(lAccountId, lsAddress, lSessionType, nNumberOfUnreadMessages, MUCRoom);
									if (MUCRoom != null) {
										lImSession.setMUCRoom(MUCRoom);
										// field 8 is written as a placeholder and not read yet
										if (loLineContent.length > 8 && loLineContent[8].trim().equals("")) {
										}
									}
									if (loLineContent.length >= 6 && !TextUtils.isEmpty(loLineContent[5])) {
										lImSession.setExternalId(loLineContent[5].equals(" ") ? null : loLineContent[5].trim());
									}
									if (loLineContent.length >= 7 && !TextUtils.isEmpty(loLineContent[6])) {
										lImSession.setRemoteName(loLineContent[6].equals(" ") ? null : loLineContent[6].trim());
									}
								} else if (lsLineContent.startsWith(TAG_INSTANT_MESSAGE)) {
									loLineContent = parseLine(lsLineContent);

									//Incorrect field count
									if (lImSession == null || loLineContent == null || TextUtils.isEmpty(loLineContent[1]) || TextUtils.isEmpty(loLineContent[2])
											|| TextUtils.isEmpty(loLineContent[3]) || TextUtils.isEmpty(loLineContent[4])
											|| TextUtils.isEmpty(loLineContent[5])) {
										continue;
									}
									String lsMessageType = loLineContent[1].trim();
									String lsMessage = loLineContent[2].trim().replace(LINE_SEPARATOR, FILE_NEW_LINE);
									String lsMessageDate = loLineContent[3].trim();
									String lsDeliveryDate = loLineContent[4].trim();
									String lsErrorType = loLineContent[5].trim();

									int liMessageType = -1;
									if (TextUtils.isDigitsOnly(lsMessageType)) {
										liMessageType = Integer.parseInt(lsMessageType);
									}
									final InstantMessage.EInstantMessageType lInstantMessageType = getInstantMessageType(liMessageType);

									int liErrorType = -1;
									if (TextUtils.isDigitsOnly(lsErrorType)) {
										liErrorType = Integer.parseInt(lsErrorType);
									}
									final IImManager.EImErrorType lErrorType = getErrorType(liErrorType);

									Date ldMessageDate = new Date();
									Date ldDeliveryDate = new Date();
									try {
										ldMessageDate = new Date(Long.parseLong(lsMessageDate));
										ldDeliveryDate = new Date(Long.parseLong(lsDeliveryDate));
									} catch (Exception e) {
										Log.e(LOG_TAG, "Error date converting, date: " + lsMessageDate + "/" + lsDeliveryDate + ", error: " + e.getMessage());
									}

									InstantMessage lInstantMessage = new InstantMessage(lImSession, lInstantMessageType, lsMessage, ldMessageDate, ldDeliveryDate);
									lInstantMessage.setErrorType(lErrorType);
									if (loLineContent.length >= 7 && !TextUtils.isEmpty(loLineContent[6])) {
										lInstantMessage.setExternalId(loLineContent[6].equals(" ") ? null : loLineContent[6].trim());
									}

									lInstantMessages.add(lInstantMessage);
								} else if (lsLineContent.startsWith(TAG_SESSION_END)) {
									if (!TextUtils.isEmpty(lsAddress) && lImSession != null && lAccount != null) {
										lImSession.setAllSessionMessages(lInstantMessages);
										lInstantMessages.clear();
										lImSession.sortMessageList();
										lImSession.updateLastMsgInfo();

										String lsImSessionKey = mImCtrlEvents.getImSessionKey(lAccount.getNickname(), lsAddress, lSessionType, lImSession.getMUCRoom());
										mSessionList.put(lsImSessionKey, lImSession);
										publishProgress(0);
									}
									lInstantMessages.clear();
								} else if (lsLineContent.startsWith(TAG_FILE_END)) {
									lbSuccess = false;
								}
							} else {
								// end of file reached without the file end tag
								lbSuccess = false;
							}
						}
					}
					// Cleanup
					lBufferedReader.close();
					lInputStreamReader.close();
					lFileInputStream.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error reading from history file: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mImSHCallback.loadedSomeSessionsFromFile();
		}

		@Override
		protected void onPostExecute(Pair<Integer, Integer> unread) {
			Log.d(LOG_TAG, "Finished loading IM sessions task.");
			mLoadImSessionsTask = null;
			if (mSaveImSessionsTask != null) {
				mSaveImSessionsTask.execute();
			} 
			if(mImSHCallback != null) {
				if(unread == null) {
					mImSHCallback.finishedLoadSessionsFromFileTask();
				} else {
					mImSHCallback.finishedLoadSessionsFromFileTask(unread.first, unread.second);
				}
			}
		}
	}

	/**
	 * SaveImSessionsTask
	 * Stores the list of IM sessions into the persistent file
	 */
	class SaveImSessionsTask extends AsyncTask<Void,Void,Boolean> {
		Collection<ImSession> mImSessionList = null;
		public boolean mSaveInProgress = false;
		IImCtrlEvents mImCtrlEvents = null;

		public SaveImSessionsTask(IImCtrlEvents aImCtrl) {
			mImSessionList = aImCtrl.getAllSessions();
			mImCtrlEvents = aImCtrl;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d(LOG_TAG, "Starting save IM sessions task.");
			mSaveInProgress = true;
			Log.d(LOG_TAG, "Acquiring IM update lock.");
			Lock updateLock = mImCtrlEvents.getImUpdateLock();
			try {
				updateLock.lockInterruptibly();
			} catch (InterruptedException e) {
				return null;
			}
			Log.d(LOG_TAG, "Acquired IM update lock.");
			try {
				if (mImSessionList != null) {
					try {
						FileOutputStream lFileOutputStream = mContext.openFileOutput(getFileName(EFileAction.Save), Context.MODE_PRIVATE);
						BufferedWriter lBufferedWriter = new BufferedWriter(new OutputStreamWriter(lFileOutputStream), BUFFER_SIZE);

						lBufferedWriter.write(TAG_BEGIN);
						lBufferedWriter.write(FILE_NEW_LINE);
						if (mImSessionList != null) {
							for (ImSession tImSession : mImSessionList) {
								ImSession lImSession = tImSession;
								// skip the SMS placeholder session
								if (!lImSession.getRemoteAddress().equals("#SMS_SESSION#")) {
									writeImSession(lBufferedWriter, lImSession);
								}
							}
						}

						// Close tag
						lBufferedWriter.write(TAG_FILE_END);
						lBufferedWriter.flush();

						// Cleanup
						lBufferedWriter.close();
						lFileOutputStream.close();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
						e.printStackTrace();
					}
				}
			} finally {
				Log.d(LOG_TAG, "Releasing IM update lock.");
				updateLock.unlock();
				mSaveInProgress=false;
			}
			return null;
		}

		private boolean writeImSession(BufferedWriter aBufferedWriter, ImSession aImSession) {
			boolean lbReturnValue = true;

			try {
				//TAG_SESSION, FIELD_SEPARATOR, account, FIELD_SEPARATOR, session type, FIELD_SEPARATOR, remoteAddress, FIELD_SEPARATOR , unread messages, FIELD_SEPARATOR, externalId OR ' ', FIELD_SEPARATOR, remoteName OR ' '[, FIELD_SEPARATOR, MUC room, FIELD_SEPARATOR, ' ']

				String lsSessionLine;
				if(aImSession.getMUCRoom() == null) { 
					lsSessionLine = String.format("%s%s%s%s%d%s%s%s%d%s%s%s%s"
							, TAG_SESSION
							, FIELD_SEPARATOR
							, aImSession.getAccountId()
							, FIELD_SEPARATOR
							, aImSession.getSessionType().ordinal()
							, FIELD_SEPARATOR
							, aImSession.getRemoteAddress()
							, FIELD_SEPARATOR
							, aImSession.getNumberOfUnreadMessages()
							, FIELD_SEPARATOR
							, (aImSession.getExternalId() != null ? aImSession.getExternalId() : " ")
							, FIELD_SEPARATOR
							, (aImSession.getRemoteName() != null ? aImSession.getRemoteName() : " ")
							);
				} else {
					lsSessionLine = String.format("%s%s%s%s%d%s%s%s%d%s%s%s%s%s%s%s%s"
							, TAG_SESSION
							, FIELD_SEPARATOR
							, aImSession.getAccountId()
							, FIELD_SEPARATOR
							, aImSession.getSessionType().ordinal()
							, FIELD_SEPARATOR
							, aImSession.getRemoteAddress()
							, FIELD_SEPARATOR
							, aImSession.getNumberOfUnreadMessages()
							, FIELD_SEPARATOR
							, (aImSession.getExternalId() != null ? aImSession.getExternalId() : " ")
							, FIELD_SEPARATOR
							, (aImSession.getRemoteName() != null ? aImSession.getRemoteName() : " ")
							, FIELD_SEPARATOR
							, aImSession.getMUCRoom()
							, FIELD_SEPARATOR
							, " "
							);
				}
				aBufferedWriter.write(lsSessionLine);
				aBufferedWriter.write(FILE_NEW_LINE);

				for (Iterator<InstantMessage> itMessage = aImSession.getInstantMessageIterator(); itMessage.hasNext();) {
					InstantMessage lInstantMessage = itMessage.next();
					if (lInstantMessage.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
						//TAG_INSTANT_MESSAGE, FIELD_SEPARATOR, message type, FIELD_SEPARATOR, message, FIELD_SEPARATOR, message date, FIELD_SEPARATOR, delivered date, FIELD_SEPARATOR, error type, FIELD_SEPARATOR, externalId OR ' '
						IImManager.EImErrorType lImErrorType = IImManager.EImErrorType.eNoError;
						if (lInstantMessage.getErrorType() != null) {
							lImErrorType = lInstantMessage.getErrorType();
						}
						String lsMessageLine = String.format("%s%s%d%s%s%s%tQ%s%tQ%s%d%s%s"
								, TAG_INSTANT_MESSAGE
								, FIELD_SEPARATOR
								, lInstantMessage.getMessageType().ordinal()
								, FIELD_SEPARATOR
								, lInstantMessage.getMessage().replace('\n',	LINE_SEPARATOR)
								, FIELD_SEPARATOR
								, lInstantMessage.getMessageDate()
								, FIELD_SEPARATOR
								, lInstantMessage.getDeliveredDate()
								, FIELD_SEPARATOR
								, lImErrorType.ordinal()
								, FIELD_SEPARATOR,
								(lInstantMessage.getExternalId() != null ? lInstantMessage.getExternalId() : " ")
								);
						aBufferedWriter.write(lsMessageLine);
						aBufferedWriter.write(FILE_NEW_LINE);
					}
				}
				aBufferedWriter.write(TAG_SESSION_END);
				aBufferedWriter.write(FILE_NEW_LINE);
			} catch (Exception e) {
				lbReturnValue = false;
				Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
				e.printStackTrace();
			}

			return lbReturnValue;
		}

		@Override
		protected void onPostExecute(Boolean ignore) {
			Log.d(LOG_TAG, "Finished save IM sessions task.");
			mSaveImSessionsTask = null;
			if (saveQueued) {
				saveQueued = false;
				saveImSessionList();
			} else if (mLoadImSessionsTask != null) {
				mLoadImSessionsTask.execute();
			}
		}
	}
}
