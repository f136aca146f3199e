package com.lanvino.common.controller.sync;

import com.lanvino.common.controller.accounts.Account;

import java.io.IOException;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;

/**
 * Contract for the IMAP sync controller: checking the account, deleting and appending messages,
 * and reading message text. The Session returned by getIMAPSession is the one used for logging
 * into the server; appendToIMAP may throw MessagingException, and getText may also throw
 * IOException.
 */
public interface IIMAPSyncCtrlActions {

	/**
	 * Check if there is an IMAP account enabled and pop-up a message to allow the user to configure it.
	 * 
	 * @return true if current IMAP account can be used to sync.
	 */
	public boolean checkIMAPAccount();
	
	/**
	 * Tells whether synchronization is enabled for this account.
	 * @param account The account to check
	 * @return True if the account is marked to be synchronized.
	 */
	public boolean isSyncEnabledForAccount(Account account);

	/**
	 * Delete the given IMAP messages.
	 * @param imapMessages The messages to delete
	 * @param deletedCallLog The related accounts
	 */
	public void deleteMessages(Message[] imapMessages, List<Account> deletedCallLog);
	
	/**
	 * Append a message to the IMAP Server.
	 * 
	 * @param message
	 * @param call
	 * @param messageType
	 * 
	 * @throws MessagingException 
	 */
	public void appendToIMAP(Message message, Account call, IMAPSyncController.EIMAPMessageType messageType) throws MessagingException;
	
	/**
	 * Return the session Object for logging into the IMAP server.
	 * @return javax.mail.Session
	 */
	public Session getIMAPSession();
	
	/**
	 * Get message text
	 * @param p The part to read
	 * @return The text of the part
	 * @throws MessagingException
	 * @throws IOException
	 */
	public String getText(Part p) throws MessagingException, IOException;
}
