// Plain stand-in for the support library's MediaRouteSelector (part of the cast stand-in): the
// control categories a media route must offer. Only the members this app uses.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
	private final List<String> mControlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = controlCategories;
	}

	public List<String> getControlCategories() {
		return mControlCategories;
	}

	public static final class Builder {
		private final List<String> mControlCategories = new ArrayList<String>();

		public Builder addControlCategory(String category) {
			// A null category is kept here; the support library throws IllegalArgumentException.
			if (!mControlCategories.contains(category)) {
				mControlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<String>(mControlCategories));
		}
	}
}
