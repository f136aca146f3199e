package com.lanvino.common.controller.sync;

/**
 * 
 * Simple structure used by the IMAP Syncronization Thread to do the folder work.
 */
public class IMAPAccount {
	public String mHost = "";
	public String mUsername = "";
	public String mPassword = "";
	public String mMailbox;
	public int mPort;
	
	/**
	 * Simple account constructor.
	 * Tries to make an assumption about username and mailbox.
	 *   
	 * @param emailAddress
	 * @param password
	 * @param urlServer
	 * @param port
	 */
	public IMAPAccount(String emailAddress, String password, String urlServer, int port)
	{
		this.mPassword = password;
		this.mHost = urlServer;
		this.mMailbox = emailAddress;
		this.mPort = port;
		
		if(mMailbox.contains("@"))
		{
			int positionAt = mMailbox.indexOf("@");
			this.mUsername = mMailbox.substring(0, positionAt);
		}
		else
		{
			// With no "@", the whole input is the username and the mailbox becomes "name@host". A
			// null emailAddress throws NullPointerException.
			this.mUsername = this.mMailbox;
			this.mMailbox += "@" + this.mHost;
		}
		
	}
}
