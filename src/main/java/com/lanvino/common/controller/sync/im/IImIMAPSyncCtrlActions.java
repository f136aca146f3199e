/*
 * Declares the one action the IM sync controller offers: rebuilding an InstantMessage for an
 * account from an IMAP message in a UID folder.
 */
package com.lanvino.common.controller.sync.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.InstantMessage;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

public interface IImIMAPSyncCtrlActions {
    InstantMessage convertIMAPToIMMessage(UIDFolder folder, Message message,
            Account account) throws MessagingException;
}
