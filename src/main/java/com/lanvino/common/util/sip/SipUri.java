package com.lanvino.common.util.sip;

/**
 * Parses SIP contact headers such as P-Asserted-Identity:
 * <code>"Alice" &lt;sip:alice@example.com;user=phone&gt;</code> gives the user name "alice" and the
 * domain "example.com;user=phone" (URI parameters stay on the domain; header parameters after
 * the "&gt;" are dropped). A contact without "@" is all user name, with an empty domain.
 */
public class SipUri {

	public static class ParsedSipContactInfos {
		public String userName = "";
		public String domain = "";
	}

	public static ParsedSipContactInfos parseSipContact(String aContact) {
		ParsedSipContactInfos loInfos = new ParsedSipContactInfos();
		if (aContact == null) {
			return loInfos;
		}

		String lsUri = aContact.trim();
		int liOpen = lsUri.indexOf('<');
		if (liOpen >= 0) {
			int liClose = lsUri.indexOf('>', liOpen);
			// Without a closing '>', everything after '<' is kept, so header parameters stay on
			// the domain in that case.
			lsUri = liClose > liOpen ? lsUri.substring(liOpen + 1, liClose) : lsUri.substring(liOpen + 1);
		}
		lsUri = lsUri.trim();

		String lsLower = lsUri.toLowerCase();
		// The scheme is matched in lower case but cut from the original text, so the user name
		// keeps its case.
		if (lsLower.startsWith("sip:")) {
			lsUri = lsUri.substring(4);
		} else if (lsLower.startsWith("sips:")) {
			lsUri = lsUri.substring(5);
		} else if (lsLower.startsWith("tel:")) {
			lsUri = lsUri.substring(4);
		}

		// lastIndexOf, so an '@' inside the user part stays in the user name.
		int liAt = lsUri.lastIndexOf('@');
		if (liAt >= 0) {
			loInfos.userName = lsUri.substring(0, liAt);
			loInfos.domain = lsUri.substring(liAt + 1);
		} else {
			loInfos.userName = lsUri;
		}
		return loInfos;
	}
}
