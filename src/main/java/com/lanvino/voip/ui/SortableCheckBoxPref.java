package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;
import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.Map;

/**
 * Codec checkbox of a codec screen: its order in the screen is the codec's priority (the higher
 * the priority, the higher in the list), and its "Up" button moves it above the codec before it.
 * AdvancedSettingsAct stores the orders back as priorities.
 */
public class SortableCheckBoxPref extends CustomCheckBoxPreference implements View.OnClickListener
{
	private PreferenceGroup mGroup;

	public SortableCheckBoxPref(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWidgetLayoutResource(R.layout.sortable_checkbox_pref_widget);
	}

	/**
	 * Orders the codec checkboxes found under the given group by the stored codec priorities.
	 */
	public static void sPrepareSortableCheckBoxPrefs(PreferenceGroup group, ISettingsUiCtrlActions settingsUiCtrl)
	{
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference pref = group.getPreference(i);
			if (pref instanceof SortableCheckBoxPref)
			{
				SortableCheckBoxPref sortable = (SortableCheckBoxPref)pref;
				// Remembered for the Up button, which searches only this direct group.
				sortable.mGroup = group;
				IGuiKey guiKey = settingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(pref.getKey());
				// A checkbox without a codec setting keeps its current order.
				if (guiKey == null || !(guiKey.getTag() instanceof ESetting))
				{
					Log.e("SortableCheckBoxPref", "no codec setting for preference " + pref.getKey());
					continue;
				}
				ESetting setting = (ESetting)guiKey.getTag();
				ESetting prioritiesSetting = ECodecType.isAudio(setting)
						? (ECodecType.isWifi(setting) ? ESetting.CodecPrioritiesWifi : ESetting.CodecPrioritiesCell)
						: (ECodecType.isWifi(setting) ? ESetting.VideoCodecPrioritiesWifi : ESetting.VideoCodecPrioritiesCell);
				Map<ECodecType, Integer> priorities = settingsUiCtrl.getMap(prioritiesSetting, ECodecType.class, Integer.class);
				Integer priority = priorities == null ? null : priorities.get(ECodecType.getCodecType(setting));
				// Negated because a lower order shows higher: priority 5 gets order -5, above
				// priority 3 at -3. A missing priority gives 0.
				sortable.setOrder(priority == null ? 0 : -priority);
			}
			else if (pref instanceof PreferenceGroup)
			{
				// Nested groups are walked as well; each checkbox gets its own direct group.
				sPrepareSortableCheckBoxPrefs((PreferenceGroup)pref, settingsUiCtrl);
			}
		}
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		View up = view.findViewById(R.id.sortable_pref_up);
		if (up != null)
		{
			up.setOnClickListener(this);
		}
	}

	/**
	 * "Up": swaps the order with the codec just above this one.
	 */
	public void onClick(View v)
	{
		if (mGroup == null)
		{
			return;
		}
		SortableCheckBoxPref above = null;
		for (int i = 0; i < mGroup.getPreferenceCount(); i++)
		{
			Preference pref = mGroup.getPreference(i);
			// Picks the nearest checkbox at or above this one: the highest order not greater than
			// this one's.
			if (pref instanceof SortableCheckBoxPref && pref != this && pref.getOrder() <= getOrder()
					&& (above == null || pref.getOrder() > above.getOrder()))
			{
				above = (SortableCheckBoxPref)pref;
			}
		}
		if (above != null)
		{
			int order = above.getOrder();
			// Orders -5 and -3 swap, so Up on -3 gives it -5. On a tie the other one moves to
			// order + 1, below this one.
			above.setOrder(order == getOrder() ? order + 1 : getOrder());
			setOrder(order);
		}
	}
}
