// Plain stand-in for the support library's MediaRouteButton (part of the cast stand-in): a plain
// View that keeps its route selector; no cast device is offered to pick.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
	private MediaRouteSelector mSelector;

	public MediaRouteButton(Context context) {
		super(context);
	}

	public MediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MediaRouteSelector getRouteSelector() {
		return mSelector;
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		mSelector = selector;
	}
}
