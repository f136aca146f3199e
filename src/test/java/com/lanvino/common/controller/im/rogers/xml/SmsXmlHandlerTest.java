/*
 * Runs hand-built SMS sync XML through a SAX XMLReader with SmsXmlHandler as its content handler,
 * then checks what the handler exposes afterwards. A feed of SMSThreadSummary elements that carry
 * a threadId fills getParsedThreadsResults and leaves the message page null. An SMSThread with no
 * threadId fills getParsedMessagesResults instead. Malformed feeds must make the parse throw. Each
 * test builds a fresh handler through parse, so nothing carries over between tests.
 */
package com.lanvino.common.controller.im.rogers.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.im.rogers.SmsMessage;
import com.lanvino.common.controller.im.rogers.SmsSyncController.ESmsMessageDirection;
import com.lanvino.common.controller.im.rogers.SmsThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * The carrier's SMS sync feeds, parsed as SmsSyncController parses them.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsXmlHandlerTest {

	private static SmsXmlHandler parse(String xml) throws Exception {
		// Of the three constructor arguments, only the first is checked: it comes back as
		// messagesRequested, asserted as 20 below.
		SmsXmlHandler handler = new SmsXmlHandler(20, 0, 5);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		// The parse runs synchronously, so the handler is fully filled when it is returned. Any
		// SAXException raised by the parser or the handler propagates to the caller, and
		// malformedFeedsFailTheParse relies on that.
		reader.parse(new InputSource(new StringReader(xml)));
		return handler;
	}

	private static String message(String id, String direction, String body) {
		// The id is padded with a space on each side, yet the tests expect "m1" back, so the
		// handler must trim the messageId attribute. The sender and recipient numbers are fixed,
		// so the direction decides which one is the other party.
		return "<mostRecentSMSMessage messageId=\" " + id + " \"><from><contact>5551111</contact></from>"
				+ "<to><contact>5552222</contact></to><date>2013-05-01T10:00:00.000Z</date>"
				+ "<bodySummary>" + body + "</bodySummary><direction>" + direction + "</direction></mostRecentSMSMessage>";
	}

	@Test
	public void threadListGivesThreadsMessagesAndOtherParty() throws Exception {
		// The v2 namespace is what makes apiVersion 2, and status="Completed" sets the server-side
		// sync flag. The body's &amp; is decoded by the SAX parser, which gives "Hello & bye".
		SmsXmlHandler handler = parse("<SMSThreads xmlns=\"urn:com:rogers:rci:cloe:sms:model:schema:v2\" status=\"Completed\">"
				+ "<numberOfThreadsInAccount>2</numberOfThreadsInAccount>"
				+ "<SMSThreadSummary threadId=\"t1\">" + message("m1", "Received", "Hello &amp; bye") + "</SMSThreadSummary>"
				+ "<SMSThreadSummary threadId=\"t2\">" + message("m2", "Sent", "Hi") + "</SMSThreadSummary>"
				+ "</SMSThreads>");

		SmsThreadsParsedResult result = handler.getParsedThreadsResults();
		// A thread list leaves the message-page result null.
		assertNull(handler.getParsedMessagesResults());
		assertEquals(2, result.apiVersion);
		assertTrue(result.getServerSideSyncCompleted());
		assertEquals(2, result.getThreadCount());
		assertEquals(20, result.messagesRequested);
		assertEquals(2, result.getThreads().size());

		SmsThread received = result.getThreads().get(0);
		SmsMessage m1 = received.messages.get(0);
		assertEquals("t1", received.threadId);
		assertEquals("m1", m1.messageId);
		assertEquals("Hello & bye", m1.body);
		assertEquals(ESmsMessageDirection.eSMSMessageDirectionReceived, m1.direction);
		// The value is the epoch milliseconds of the timestamp in message(), read as UTC because
		// of its trailing Z, so a local-time reading would fail.
		assertEquals(1367402400000L, m1.date.getTime());
		// For a received message the other party is the from contact (5551111). For the sent
		// thread below it is the to contact (5552222).
		assertEquals("5551111", received.otherPartysNumber());
		assertEquals("5552222", result.getThreads().get(1).otherPartysNumber());
	}

	@Test
	public void threadWithoutIdIsAMessagePageOfVersionOne() throws Exception {
		// With no namespace the version falls back to 1. With no threadId the messages form a
		// page. The lower-case "received" still maps to Received, so the direction text is matched
		// case-insensitively.
		SmsXmlHandler handler = parse("<SMSThreads><SMSThread>"
				+ message("a", "Sent", "one").replace("mostRecentSMSMessage", "SMSMessage")
				+ message("b", "received", "two").replace("mostRecentSMSMessage", "SMSMessage")
				+ "</SMSThread></SMSThreads>");

		assertEquals(1, handler.getParsedThreadsResults().apiVersion);
		SmsMessagesParsedResult page = handler.getParsedMessagesResults();
		assertEquals(2, page.getMessages().size());
		assertEquals("two", page.getMessages().get(1).body);
		assertEquals(ESmsMessageDirection.eSMSMessageDirectionReceived, page.getMessages().get(1).direction);
	}

	@Test
	public void malformedFeedsFailTheParse() {
		// Each of the four feeds must throw. The first is rejected by the SAX parser as an
		// unexpected end of document. The other three are well-formed XML and must be refused by
		// the handler itself.
		String[] feeds = {
				// cut off in the middle
				"<SMSThreads><SMSThreadSummary threadId=\"t1\">" + message("m1", "Sent", "x"),
				// a message outside any thread
				"<SMSThreads>" + message("m1", "Sent", "x") + "</SMSThreads>",
				// a message without its id
				"<SMSThreads><SMSThread threadId=\"t\"><SMSMessage><bodySummary>x</bodySummary></SMSMessage></SMSThread></SMSThreads>",
				// a thread count that is no number
				"<SMSThreads><numberOfThreadsInAccount>many</numberOfThreadsInAccount></SMSThreads>" };
		for (String feed : feeds) {
			try {
				parse(feed);
				// fail throws an AssertionError, which is an Error rather than an Exception, so
				// the catch below cannot swallow a feed that wrongly parsed.
				fail("parsed: " + feed);
			} catch (Exception expected) {
			}
		}
	}
}
