/*
 * Sends the controller's pending number changes to the contact discovery server as an XML POST and
 * merges the server's reply back through the controller. doInBackground holds the controller lock
 * while it writes at most maxBatch delta entries into the request. It then calls sendRequest for
 * the HTTP exchange, which uses Basic credentials and stored cookies, and passes the reply to
 * parseResponse. parseResponse reads an optional refresh interval, the revision and paging
 * attributes of the contacts element, and every number element. processResponseData then splits
 * the numbers into present and removed ones and calls mergeLists with the batch that was sent. On
 * the UI thread, success calls onSyncCompleted and failure calls onOperationCanceled.
 */
package com.lanvino.common.controller.contact.discovery;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactDiscoverySyncThread extends AsyncTask<Void, Void, Boolean> {
	private final String LOG_TAG = "ContactDiscoverySyncThread";
	
	/**
	 * A number returned by the server, with its address of record. A missing or blank aor marks it
	 * deleted, and equals compares num alone, ignoring case.
	 */
	public static class Number {
		public String num;
		public String aor;
		
		public boolean deleted = false;

		public Number(String number, String aor) {
			this.num = number;
			this.aor = aor;
			
			if (aor == null || aor.trim().isEmpty()) {
				deleted = true;
			}
		}
		
		@Override
		public int hashCode() {
			return num.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			
			if (o instanceof Number) {
				Number cmp = (Number) o;
				result = num.equalsIgnoreCase(cmp.num);
			}
			
			return result;
		}
		
		@Override
		public String toString() {
			return num + " <" + aor + ">";
		}
	}
	
	private ContactDiscoveryController mController;
	private ISettingsCtrlActions mSettings;
	private int mTaskId;
	/**
	 * Default cap on the numbers per request; the constructor replaces it with the
	 * ContactDiscoveryMaxEntries setting.
	 */
	private int maxBatch = 500;
	
	public ContactDiscoverySyncThread(ContactDiscoveryController controller, ISettingsCtrlActions settings) {
		this.mController = controller;
		this.mSettings = settings;
		
		maxBatch = settings.getInt(ESetting.ContactDiscoveryMaxEntries);
		
		mTaskId = (int) (System.currentTimeMillis() / 1000 * Math.random() * Math.random());
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Log.d(LOG_TAG, "Starting sync thread... TaskID = @" + mTaskId);
		
		synchronized (mController.getLock()) {
			if (isCancelled()) return false;
			
			// With no pending delta, a request still goes out, carrying only uuid, the optional
			// spid and last_revision.
			boolean syncOnly = false;
			if (mController.getDelta() == null || mController.getDelta().size() == 0) {
				syncOnly = true;
			}
			
			if (isCancelled()) return false;
			
			String uuid = Utils.getDeviceId();
			String spid = mSettings.getStr(ESetting.ProvisioningSPID);
			long revision = mSettings.getLong(ESetting.ContactDiscoveryLocalRevision);
			
			if (spid == null || spid.trim().isEmpty()) {
				spid = "";
			}
			
			if (isCancelled()) return false;
			
			// batch holds exactly the pairs written into this request, and parseResponse hands it
			// to mergeLists so the controller knows which pairs the request covered.
			Set<ContactPair> batch = new HashSet<ContactPair>();
			
			// Prepare for POST
			XmlCreator xml = new XmlCreator(null);
			
			xml.clear();
			xml.addHeader();

			Set<ContactPair> numbers;

			List<String[]> root = new ArrayList<String[]>();
			root.add(new String[] { "version", "1.0" });
			xml.openTagWithAttributes("cpc_contact_discovery_request", root);
			{
				xml.openTag("uuid");
				xml.addData(uuid.trim());
				xml.closeTag();

				if (TextUtils.isEmpty(spid) == false) {
					xml.openTag("spid");
					xml.addData(spid);
					xml.closeTag();
				}

				if (isCancelled()) return false;
				
				List<String[]> attr = new ArrayList<String[]>();
				attr.add(new String[] { "last_revision", revision + "" });
				xml.openTagWithAttributes("contacts", attr);
				{
					if (mController.getDelta() == null) {
						numbers = new HashSet<ContactPair>();
					}
					else {
						numbers = mController.getDelta();
					}
	
					// The iteration order of the delta set decides which entries fit. Each pair is
					// added to batch after its tag is written, so the cap check stops with exactly
					// maxBatch entries sent. For example, with maxBatch 500 and a delta of 1200,
					// the first 500 iterated are sent.
					for (ContactPair number : numbers) {
						// ADD and EDIT both produce a plain number element; only DELETE gets
						// state="deleted".
						if (number.second == ContactDiscoveryController.EDeltaType.ADD || number.second == ContactDiscoveryController.EDeltaType.EDIT) {
							xml.openTag("number");
						}
						else if (number.second == ContactDiscoveryController.EDeltaType.DELETE) {
							List<String[]> stateAttr = new ArrayList<String[]>();
							stateAttr.add(new String[] { "state", "deleted" });
							xml.openTagWithAttributes("number", stateAttr);
						}
						
						xml.addData(number.first);
						xml.closeTag();
						
						batch.add(number);
						
						if (batch.size() >= maxBatch || isCancelled()) {
							break;
						}
					}
				}
				xml.closeTag();
			}
			xml.closeTag();
			
			// numbers.size() is the whole pending delta, which is larger than the count written
			// when the batch cap stopped the loop.
			Log.d(LOG_TAG, "XML created, " + numbers.size() + " numbers included.");
			
			if (isCancelled()) return false;
			
			String request = "";
			
			if (syncOnly) {
				// Rewrites the first "></contacts>" to "/>", so if the text reads <contacts
				// last_revision="5"></contacts> it is sent as <contacts last_revision="5"/>.
				request = xml.toString().replaceFirst("></contacts>", "/>").toString();
			}
			else {
				request = xml.toString();
			}
			
			String response = sendRequest(request);
			// A null reply (from a send error, missing credentials or a blank body) or the literal
			// "Login Required" body ends the run as a failure.
			if (response == null || response.equalsIgnoreCase("Login Required")) {
				Log.w(LOG_TAG, "Requesting failed. Response: " + response + ", " + (isCancelled() ? "" : "not ") + "cancelled");
				
				if (response != null && response.equalsIgnoreCase("Login Required")) {
				}
				
				return false;
			}
			
			return parseResponse(response, batch);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		Log.d(LOG_TAG, "Canceled sync thread... TaskID = @" + mTaskId);
		mController.onOperationCanceled(this);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(LOG_TAG, "Finished sync thread... TaskID = @" + mTaskId);
		
		if (isCancelled() || result == false) {
			Log.d(LOG_TAG, "Sync failure.");
			mController.onOperationCanceled(this);
		}
		else {
			Log.d(LOG_TAG, "Sync success!");
			mController.onSyncCompleted();
			mController.fireOnSyncCompleted();
		}
	}	
	
	/**
	 * The element's first attribute, if present, becomes the aor and its text becomes the number,
	 * so an element without attributes yields a deleted Number.
	 */
	private Number readNumber(XmlPullParser parser, String ns, String tag) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, tag);
		String aor = parser.getAttributeCount() > 0 ? parser.getAttributeValue(0) : null;

		String num = readText(parser);

		return new Number(num, aor);
	}
	
	/**
	 * A reply revision of 0 or less, or a cancelled task, returns false without calling the
	 * controller.
	 */
	private synchronized boolean processResponseData(long revision, Set<Number> parsedNumbers, Set<ContactPair> batch) {
		boolean result = false;
		if (revision > 0 && parsedNumbers != null && batch != null && isCancelled() == false) {				
			Set<Number> us = new HashSet<Number>();
			Set<Number> removed = new HashSet<Number>();
				
			for (Number n : parsedNumbers) {
				if (n.deleted) {
					removed.add(n);
				}
				else {
					us.add(n);
				}
			}

			if (isCancelled() == false) {
				result = mController.mergeLists(us, removed, batch, revision);
			}
		}
		
		return result;
	}
	
	/**
	 * Consumes the current element and everything inside it, ending on its matching END_TAG. For
	 * example, on <x><y/></x> the depth goes 1, then 2 at <y>, 1 at </y> and 0 at </x>.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		
		int depth = 1;
		
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * For an empty element, next() lands directly on its END_TAG and "" is returned; otherwise the
	 * text is returned and the parser moves to the end tag.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		
		return result;
	}
	
	private synchronized boolean parseResponse(final String response, final Set<ContactPair> batch) {
		boolean result = false;
		InputStream is = null;
		final String namespace = null;
		
		try {
			XmlPullParser parser = Xml.newPullParser();
			is = new ByteArrayInputStream(response.getBytes("UTF-8"));
			
			Set<Number> parsedNumbers = new HashSet<Number>();
			
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(is, "UTF-8");
			// The first nextTag enters the root element and the second moves to its first child,
			// which may be refreshTime or contacts.
			parser.nextTag();
			
			Log.d(LOG_TAG, "Parser - went into: " + parser.getName());
			
			parser.nextTag();
			
			if (parser.getName().equalsIgnoreCase("refreshTime")) {
				Log.d(LOG_TAG, "Parser - went into: " + parser.getName());
				
				parser.require(XmlPullParser.START_TAG, namespace, "refreshTime");
				String refTimeStr = readText(parser);
				
				long time = mSettings.getLong(ESetting.ContactDiscoveryRefreshInterval);
				
				// A non-numeric refreshTime keeps the current interval, which is then written back
				// unchanged.
				try {
					time = Long.parseLong(refTimeStr);
				}
				catch (Exception e) {}
				
				mSettings.set(ESetting.ContactDiscoveryRefreshInterval, time);
			}
			
			// Steps past end tags left by readText to the next start tag, which require then
			// demands be contacts.
			while (parser.getEventType() == XmlPullParser.END_TAG) {
				parser.nextTag();
			}
			
			long revision = 0;
			int total = -1, remaining = -1, page = -1;
			
			parser.require(XmlPullParser.START_TAG, namespace, "contacts");

			Log.d(LOG_TAG, "Parser - went into: " + parser.getName());
			
			// Attributes are read by position: 0 is the revision, and 1 to 3 are total, remaining
			// and page. A missing or non-numeric one ends the try block and leaves it and every
			// later one at -1; for example, with only revision and total present, remaining and
			// page stay -1. A bad revision throws to the outer catch.
			revision = Long.parseLong(parser.getAttributeValue(0));
			
			try {
				total = Integer.parseInt(parser.getAttributeValue(1));
				remaining = Integer.parseInt(parser.getAttributeValue(2));
				page = Integer.parseInt(parser.getAttributeValue(3));
			}
			catch (Exception e) {}
			
			// A page of -1 means no paging, so sendRequest sends the XML body without a page
			// query.
			mController.setCurrentPage(page);
			mController.setRemainingContacts(remaining);
			
			if (total != -1) {
				// Server batch mode
				Log.d(LOG_TAG, "Server batch mode, total contacts: " + total);
			}
			else {
				Log.d(LOG_TAG, "Server normal mode, parsing contacts");
			}
			
			// readNumber and skip each end on their child's own END_TAG, so the next END_TAG
			// returned here closes contacts; whitespace text events are passed over by the
			// continue.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (isCancelled()) return false;
				
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				if (name.equals("number")) {
					parsedNumbers.add(readNumber(parser, namespace, name));
				}
				else {
					skip(parser);
				}
			}
			
			result = processResponseData(revision, parsedNumbers, batch);
			
		} catch (XmlPullParserException e) {
			// Any parse, number-format or other error is only logged, leaving result false.
			Log.w(LOG_TAG, "XML parsing error - ", e);
		} catch (IOException e) {
			Log.w(LOG_TAG, "XML parsing error - ", e);
		} catch (Exception e) {
			Log.w(LOG_TAG, "XML parsing error - ", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
		}
		
		return result;
	}
	
	private synchronized String sendRequest(final String data) {
		String result = null;
		
		try {
			if (data == null || data.trim().isEmpty()) {
				return result;
			}
			
			String hostString = mSettings.getStr(ESetting.ContactDiscoveryUrl);
			// A page of 0 or more is appended as a query, so after a reply carrying page 2 the
			// next request goes to the ContactDiscoveryUrl plus "?page=2".
			if (mController.getCurrentPage() >= 0) {
				hostString += "?page=" + mController.getCurrentPage();
			}
			URL hostUrl = new URL(hostString);
			
			int port = 8090;
			// Port 8090 is used whenever the URL gives no explicit port, whatever its scheme.
			if (hostUrl.getPort() == -1) {
				port = 8090;
			}
			else {
				port = hostUrl.getPort();
			}
			
			HttpHost httpHost = new HttpHost(hostUrl.getHost(), port, hostUrl.getProtocol());
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			Pair<String, String> accCreds = getAccountCredentials();
			if (accCreds == null) {
				return result;
			}
			
			Log.i(LOG_TAG, "Authenticate with: [" + accCreds.first + "]");
			
			String creds = accCreds.first + ":" + accCreds.second;
			
			// The header encodes user@domain:password, and line breaks from the encoder are
			// removed so the header value stays on one line.
			String cred = "Basic " + Base64.encodeBytes(creds.getBytes());
			cred = cred.replace("\n", "");
			
			HttpPost httpPost = new HttpPost(hostUrl.toExternalForm());
			
			// Cookies saved from the previous response are sent back, and this response's
			// Set-Cookie headers replace them below, even when there are none.
			Header[] cookies = mController.getCookies();
			if (cookies != null) {				
				httpPost.setHeaders(cookies);		
			}
			
			httpPost.setHeader("Authorization", cred);
			httpPost.setHeader("Content-Type", "application/xml");
			
			// The XML body is attached only when the page is -1; paged requests go out without a
			// body.
			if (mController.getCurrentPage() == -1) {
				httpPost.setEntity(new StringEntity(data.trim(), "utf-8"));
			}
			
			HttpResponse httpResponse = httpClient.execute(httpHost, httpPost);
			
			HttpEntity entity = httpResponse.getEntity();

			Header[] cookie = httpResponse.getHeaders("Set-Cookie");
			mController.setCookies(cookie);
			
			String resp = EntityUtils.toString(entity);
			
			// A blank body becomes null, which the caller treats as failure; otherwise the trimmed
			// text is returned.
			if (resp == null || resp.trim().isEmpty()) {				
				return result;
			}
			
			result = resp.trim();
		} catch (MalformedURLException e) {
			Log.w(LOG_TAG, "Exception on server POST - ", e);
		} catch (IOException e) {
			Log.w(LOG_TAG, "Exception on server POST - ", e);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Exception on server POST - ", e);
		}
		
		return result;
	}
	
	/**
	 * Returns user@domain and the password, all trimmed, only when user, password and domain are
	 * each non-blank; otherwise it returns null, which makes sendRequest return null.
	 */
	private Pair<String, String> getAccountCredentials() {
		Pair<String, String> result = null;
		mController.checkForDiscovery();
		
		if (mController.getAccount() != null) {
			String user = mController.getAccount().getUserName();
			String pass = mController.getAccount().getPassword();
			String domain = mController.getAccount().getDomain();
			
			if (TextUtils.isEmpty(user) == false && TextUtils.isEmpty(user.trim()) == false
					&& TextUtils.isEmpty(pass) == false && TextUtils.isEmpty(pass.trim()) == false
						&& TextUtils.isEmpty(domain) == false && TextUtils.isEmpty(domain.trim()) == false) {
				result = new Pair<String, String>(user.trim() + "@" + domain.trim(), pass.trim());
			}
		}
		
		return result;
	}
}
