/*
 * Base for provisioning GUI key maps: subclasses fill mProvUiMap in initMap, using the IGuiKeyMap
 * passed to the constructor.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;

import java.util.HashMap;
import java.util.Map;

public abstract class ProvisioningUiMap {

		protected Map<String, IGuiKey> mProvUiMap =
		new HashMap<String, IGuiKey>();

	protected IGuiKeyMap mGuiKeyMap;

	/**
	 * initMap runs inside this constructor, so subclass fields are not yet initialized at that
	 * point. mGuiKeyMap is assigned first so that initMap can read it.
	 */
	public ProvisioningUiMap(IGuiKeyMap aGuiKeyMap) {
		mGuiKeyMap = aGuiKeyMap;
		initMap();
	}

	abstract protected void initMap();

	public Map<String, IGuiKey> getMap() {
		return mProvUiMap;
	}

}
