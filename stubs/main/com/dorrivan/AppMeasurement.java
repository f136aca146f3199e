// Plain stand-in for the analytics service's AppMeasurement tracker (not served; an analytics
// service is not rebuilt). It sends nothing: each page view or link it is asked to track is kept
// in memory, with the variables set at that moment. Only the members this app uses.
package com.dorrivan;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppMeasurement {
	public String account;
	public boolean debugTracking;
	public String trackingServer;
	public boolean ssl;
	public String linkTrackVars;
	public String linkTrackEvents;
	public String events;
	public String pageName;
	public String channel;
	public String eVar3;
	public String prop3;

	private final List<String> mTracked = new ArrayList<String>();

	public AppMeasurement(Context context) {
	}

	public void track() {
		mTracked.add("page " + pageName + " events=" + events + " channel=" + channel + " eVar3=" + eVar3 + " prop3=" + prop3);
	}

	public void trackLink(Object linkObject, String linkType, String linkName) {
		mTracked.add("link " + linkType + " " + linkName + " events=" + events);
	}

	public List<String> getTracked() {
		return mTracked;
	}
}
