package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntries;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.Enterprise;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Converts the objects read from the Xsi server into the data objects of the call log and contact
 * controllers.
 */
public class BroadWorksObjectConversion {

	// call status codes of the call log lists: 0 incoming, 1 outgoing, 2 missed
	private static final int CALL_STATUS_RECEIVED = 0;
	private static final int CALL_STATUS_PLACED = 1;
	private static final int CALL_STATUS_MISSED = 2;

	// Xsi times, e.g. 2013-05-14T10:21:05.123+02:00
	private static final String[] TIME_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX" };

	/**
	 * One call log entry per placed, received and missed entry. A section that is null adds
	 * nothing.
	 */
	public static List<CommLogDataObject> toDataObjects(CallLogs callLogs) {
		List<CommLogDataObject> result = new ArrayList<CommLogDataObject>();
		if (callLogs != null) {
			// Entries are appended section by section (placed, then received, then missed), not
			// merged by time.
			addCallLogs(result, callLogs.getPlaced(), CALL_STATUS_PLACED);
			addCallLogs(result, callLogs.getReceived(), CALL_STATUS_RECEIVED);
			addCallLogs(result, callLogs.getMissed(), CALL_STATUS_MISSED);
		}
		return result;
	}

	/**
	 * One contact per directory entry, in directory order.
	 */
	public static List<BWContactDataObject> toDataObjects(Enterprise enterprise) {
		List<BWContactDataObject> result = new ArrayList<BWContactDataObject>();
		if (enterprise != null && enterprise.getEnterpriseDirectory() != null) {
			Iterator<DirectoryDetails> i = enterprise.getEnterpriseDirectory().iterateDirectoryDetails();
			while (i.hasNext()) {
				DirectoryDetails details = i.next();
				// The directory fields are passed on as they are, nulls included.
				result.add(new BWContactDataObject(details.getFirstName(), details.getLastName(), details.getNumber(), details.getUserId()));
			}
		}
		return result;
	}

	private static void addCallLogs(List<CommLogDataObject> result, CallLogsEntries entries, int callStatus) {
		if (entries == null) {
			return;
		}
		Iterator<CallLogsEntry> i = entries.iterateCallLogsEntry();
		while (i.hasNext()) {
			CallLogsEntry entry = i.next();
			// A missing phone number becomes an empty string, while the name may stay null.
			String number = entry.getPhoneNumber() != null ? entry.getPhoneNumber() : "";
			result.add(new CommLogDataObject(entry.getIntCallLogId(), number, 0, entry.getName(),
					null, null, parseTime(entry.getTime()), 3, callStatus, 4, 0, null,
					null, null, null, null, null));
		}
	}

	private static long parseTime(String time) {
		if (time != null) {
			// The format with milliseconds is tried first, and a time without a fraction is read
			// by the second. XXX accepts both "Z" and "+02:00". SimpleDateFormat is not
			// thread-safe, so a new one is made for each try.
			for (String format : TIME_FORMATS) {
				try {
					return new SimpleDateFormat(format, Locale.US).parse(time).getTime();
				} catch (ParseException e) {
					// try the next format
				}
			}
			Log.w("BroadWorksObjectConversion", "Unreadable call log time: " + time);
		}
		// A missing or unreadable time gives 0, the epoch.
		return 0;
	}
}
