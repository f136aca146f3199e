/*
 * Checks the IM text rules: emoticon codes found as whole words and replaced by characters or
 * image spans, SIP contacts split into user and domain, presence ids mapped back to statuses, and
 * the date lines an ImSession inserts among its messages. The session test builds messages across
 * two days, rebuilds the date lines, then marks one message with a send error and deletes another,
 * checking the list and counts after each step.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;

import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.util.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * The text rules of the IM part: emoticons, SIP contacts, presence ids and the date lines of a
 * conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class ImRulesTest {

	@Test
	public void emoticonsMatchAsWordsLongestCodeFirst() {
		// At index 3 of "so >:(" the three-character angry code wins over the two-character ":("
		// that starts one character later.
		assertEquals(EMessageEmoticon.eAngry, EMessageEmoticon.findAt("so >:(", 3));
		assertEquals(EMessageEmoticon.eSmile, EMessageEmoticon.findAt(":) ok", 0));
		// A code joined to a letter on either side is not an emoticon.
		assertNull(EMessageEmoticon.findAt("a:)", 1));
		assertNull(EMessageEmoticon.findAt(":)b", 0));

		CharSequence plain = EMessageEmoticon.getMessageWithUTF8Emoticons(RuntimeEnvironment.getApplication(), "hi :) and >:( not:(", false);
		// The codes standing alone are replaced by characters; "not:(" stays as it is because the
		// code touches a letter.
		assertEquals("hi \uD83D\uDE0A and \uD83D\uDE20 not:(", plain.toString());

		// The two-argument form keeps the text and puts an ImageSpan over each code instead.
		CharSequence pictures = EMessageEmoticon.getMessageWithUTF8Emoticons(RuntimeEnvironment.getApplication(), "hi :) ;)");
		ImageSpan[] spans = ((Spanned) pictures).getSpans(0, pictures.length(), ImageSpan.class);
		assertEquals("hi :) ;)", pictures.toString());
		assertEquals(2, spans.length);
		// The spans start at 3 and 6, so their starts add up to 9.
		assertEquals(3 + 6, ((Spanned) pictures).getSpanStart(spans[0]) + ((Spanned) pictures).getSpanStart(spans[1]));
	}

	@Test
	public void sipContactsGiveUserAndDomain() {
		SipUri.ParsedSipContactInfos full = SipUri.parseSipContact("\"Alice A\" <sip:alice@example.com;user=phone>;tag=1");
		assertEquals("alice", full.userName);
		// The display name and the parameters after ">" are dropped, but ";user=phone" inside the
		// brackets stays in the domain.
		assertEquals("example.com;user=phone", full.domain);

		SipUri.ParsedSipContactInfos bare = SipUri.parseSipContact("tel:+15551234");
		// A tel: URI has no "@", so the whole number is the user and the domain is "".
		assertEquals("+15551234", bare.userName);
		assertEquals("", bare.domain);
		assertEquals("bob", SipUri.parseSipContact("sips:bob@10.0.0.1").userName);
	}

	@Test
	public void presenceIdsMapToStatuses() {
		for (EPresenceStatus status : EPresenceStatus.values())
			assertEquals(status, EPresenceStatus.getEPresenceStatusById(status.getId()));
		// Ids matching no status, negative or too large, give eUnknown.
		assertEquals(EPresenceStatus.eUnknown, EPresenceStatus.getEPresenceStatusById(-3));
		assertEquals(EPresenceStatus.eUnknown, EPresenceStatus.getEPresenceStatusById(1500));
		// Pending authorization counts as offline or unknown; busy does not.
		assertTrue(Presence.isOfflineOrUnknown(EPresenceStatus.ePendingAuthorization));
		assertFalse(Presence.isOfflineOrUnknown(EPresenceStatus.eBusy));
	}

	@Test
	public void sessionKeepsDateLinesAndUnsentErrors() {
		ImSession session = new ImSession(null, "bob@example.com", ImSession.ESessionType.eIM);
		// One day in milliseconds; a and b fall on day 10 and c on day 12.
		long day = 24L * 60 * 60 * 1000;
		InstantMessage a = new InstantMessage(session, EInstantMessageType.Incoming, "a", new Date(10 * day), new Date(10 * day));
		InstantMessage b = new InstantMessage(session, EInstantMessageType.Outgoing, "b", new Date(10 * day + 60000), new Date(10 * day));
		InstantMessage c = new InstantMessage(session, EInstantMessageType.Outgoing, "c", new Date(12 * day), new Date(12 * day));
		session.addInstantMessageToSession(c);
		session.addToFront(b);
		session.addToFront(a);
		// Rebuilding the date lines gives a stamp, a, b, a stamp, c: three messages plus one date
		// line for each of the two days, five entries.
		session.recreateTimestamps();

		List<InstantMessage> list = session.getReadOnlyList();
		assertEquals(5, list.size());
		assertEquals(EInstantMessageType.TimeStamp, list.get(0).getMessageType());
		assertEquals("b", list.get(2).getMessage());
		assertEquals(EInstantMessageType.TimeStamp, list.get(3).getMessageType());
		// The total counts messages only, not date lines.
		assertEquals(3, session.getNumberOfTotalMessages());
		assertEquals(c, session.getLastMessage());

		assertFalse(session.containsMessagesWithSendErrors());
		// The eNotFound answer marks b as failed, and the call returns true for the update.
		assertTrue(session.updateInstantMessageFromResponse(b, com.lanvino.common.controller.im.protocols.IImManager.EImErrorType.eNotFound));
		assertTrue(session.containsMessagesWithSendErrors());
		session.deleteInstantMessageFromSession(c);
		// Deleting c also drops its day's date line, leaving the stamp, a and b.
		assertEquals(3, session.getReadOnlyList().size());
		// The last message date is now b's, the newest left.
		assertEquals(10 * day + 60000, session.getLastMessageDate().getTime());
	}
}
