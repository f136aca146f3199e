// Small working replacement of the operator portal's SMS message store, on loopback
// (com.sun.net.httpserver). It keeps each user's threads (one per other party) and their messages,
// with ids "VAS-SMS-<n>" and their dates. store() puts a message in, as the operator's network does
// with every SMS its user sends or receives. With HTTP Basic (the provisioning user and password):
// POST {getUrl()}/api/v2/sms/threads?maxMessagesPerThread=N answers every thread with its newest N
// messages, or, for a thread named in the posted ThreadedMessageIds with a known message id, the
// messages after that one; GET {getApiBaseUrl()}/sms/threads/{threadId}?count=C&newestMessageId=M
// answers the C messages up to and including M. Both in the XML that SmsXmlHandler parses, oldest
// first. A wrong password or none is 401. After notReadyFor(n), the next n thread list requests are
// answered as not ready yet (status InProgress), as while the store gathers an account's threads;
// threadListRequests() counts them all. Point ESetting.RogersPortalApiBaseURL at getApiBaseUrl().
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsServer extends LoopbackHttpServer {
	private static final String NS = "urn:com:rogers:rci:cloe:sms:model:schema:v2";
	private static final Pattern KNOWN = Pattern.compile("<ThreadId>([^<]*)</ThreadId><MessageId>([^<]*)</MessageId>");

	/** One SMS: [id, from, to, date, body, direction]. */
	private final Map<String, String> mPasswords = new LinkedHashMap<String, String>();
	private final Map<String, Map<String, List<String[]>>> mThreads = new LinkedHashMap<String, Map<String, List<String[]>>>();
	private int mNextId = 1;
	private long mLastTime;
	private int mNotReady;
	private int mThreadListRequests;

	public SmsServer() throws IOException {
		super("/api/");
	}

	public String getApiBaseUrl() {
		return getUrl() + "/api/v1";
	}

	public synchronized void addUser(String user, String password) {
		mPasswords.put(user, password);
		mThreads.put(user, new LinkedHashMap<String, List<String[]>>());
	}

	/** Stores an SMS that the user received from (or sent to) the given number; returns its id. */
	public synchronized String store(String user, String number, boolean received, String body) {
		Map<String, List<String[]>> threads = mThreads.get(user);
		String threadId = "thread-" + number;
		if (!threads.containsKey(threadId))
			threads.put(threadId, new ArrayList<String[]>());
		// every message gets its own second, so that dates keep the order of the store
		mLastTime = Math.max(System.currentTimeMillis() / 1000 * 1000, mLastTime + 1000);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String id = "VAS-SMS-" + mNextId++;
		threads.get(threadId).add(new String[] { id, received ? number : user, received ? user : number,
				iso.format(new Date(mLastTime)), body, received ? "Received" : "Sent" });
		return id;
	}

	public synchronized void notReadyFor(int requests) {
		mNotReady = requests;
	}

	public synchronized int threadListRequests() {
		return mThreadListRequests;
	}

	/** The bodies of the messages of the user's thread with the given number, oldest first. */
	public synchronized List<String> bodies(String user, String number) {
		List<String> bodies = new ArrayList<String>();
		List<String[]> thread = mThreads.get(user).get("thread-" + number);
		for (int i = 0; thread != null && i < thread.size(); i++)
			bodies.add(thread.get(i)[4]);
		return bodies;
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		String body = ProvisioningServer.read(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new LinkedHashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String user = ProvisioningServer.user(exchange, mPasswords);
		Map<String, List<String[]>> threads = user == null ? null : mThreads.get(user);
		if (threads == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
			reply(exchange, 401, "Unauthorized");
		} else if (path.equals("/api/v2/sms/threads") && "POST".equals(exchange.getRequestMethod())) {
			mThreadListRequests++;
			if (mNotReady > 0) {
				mNotReady--;
				reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SMSThreads xmlns=\"" + NS + "\" status=\"InProgress\"/>");
				return;
			}
			Map<String, String> known = new LinkedHashMap<String, String>();
			for (Matcher m = KNOWN.matcher(body.replaceAll(">\\s+<", "><")); m.find(); )
				known.put(m.group(1), m.group(2));
			int max = Integer.parseInt(query.getOrDefault("maxMessagesPerThread", "20"));
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SMSThreads xmlns=\"" + NS
					+ "\" status=\"Completed\"><numberOfThreadsInAccount>" + threads.size() + "</numberOfThreadsInAccount>");
			for (Map.Entry<String, List<String[]>> thread : threads.entrySet()) {
				List<String[]> messages = thread.getValue();
				int from = Math.max(0, messages.size() - max);
				for (int i = 0; i < messages.size(); i++)
					if (messages.get(i)[0].equals(known.get(thread.getKey())))
						from = i + 1;
				xml.append("<SMSThreadSummary threadId=\"").append(thread.getKey()).append("\">");
				appendMessages(xml, "mostRecentSMSMessage", messages.subList(from, messages.size()));
				xml.append("</SMSThreadSummary>");
			}
			reply(exchange, 200, xml.append("</SMSThreads>").toString());
		} else if (path.startsWith("/api/v1/sms/threads/") && threads.containsKey(path.substring(20))) {
			List<String[]> messages = threads.get(path.substring(20));
			int to = messages.size();
			for (int i = 0; i < messages.size(); i++)
				if (messages.get(i)[0].equals(query.get("newestMessageId")))
					to = i + 1;
			int count = Integer.parseInt(query.getOrDefault("count", "20"));
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SMSThreads><SMSThread>");
			appendMessages(xml, "SMSMessage", messages.subList(Math.max(0, to - count), to));
			reply(exchange, 200, xml.append("</SMSThread></SMSThreads>").toString());
		} else {
			reply(exchange, 404, "Not found");
		}
	}

	private static void appendMessages(StringBuilder xml, String tag, List<String[]> messages) {
		for (String[] m : messages) {
			xml.append('<').append(tag).append(" messageId=\"").append(m[0]).append("\"><from><contact>").append(escape(m[1]))
					.append("</contact></from><to><contact>").append(escape(m[2])).append("</contact></to><date>").append(m[3])
					.append("</date><bodySummary>").append(escape(m[4])).append("</bodySummary><direction>").append(m[5])
					.append("</direction></").append(tag).append('>');
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
