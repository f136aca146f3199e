package com.lanvino.voip.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.KeyEvent;

import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.ENavigation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C6ScratchTest {
	@Test
	public void scratch() throws Exception {
		AppHarness app = AppHarness.start();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		View decor = app.main.getWindow().getDecorView();
		app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
		app.main.setSelectedTab(ENavigation.Contacts);
		AppHarness.idle();
		decor.findViewById(com.facebook.android.R.id.add_contact).performClick();
		AppHarness.idle();
		BaseScreen s = app.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		System.out.println("SCREEN " + (s == null ? null : s.getClass()));
		System.out.println("TEXTS " + texts(decor));
		decor.findViewById(com.facebook.android.R.id.contacts_edit_ibSaveContact).performClick();
		AppHarness.idle();
		System.out.println("TOAST " + (org.robolectric.shadows.ShadowToast.getLatestToast()==null?null:texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView())));
		((android.widget.EditText) decor.findViewById(com.facebook.android.R.id.contacts_edit_etFirstName)).setText("Ann");
		((android.widget.EditText) decor.findViewById(com.facebook.android.R.id.contacts_edit_etLastName)).setText("Lee");
		View num = decor.findViewById(com.facebook.android.R.id.contacts_edit_item_etNumber);
		System.out.println("NUM " + num);
		decor.findViewById(com.facebook.android.R.id.contacts_edit_ibSaveContact).performClick();
		AppHarness.idle();
		System.out.println("TOAST " + (org.robolectric.shadows.ShadowToast.getLatestToast()==null?null:texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView())));
		if (num == null) {
			decor.findViewById(com.facebook.android.R.id.contacts_edit_ibAddNumber).performClick();
			AppHarness.idle();
			num = decor.findViewById(com.facebook.android.R.id.contacts_edit_item_etNumber);
		}
		((android.widget.EditText) num).setText("555 0100");
		decor.findViewById(com.facebook.android.R.id.contacts_edit_ibSaveContact).performClick();
		AppHarness.idle();
		System.out.println("TOAST " + (org.robolectric.shadows.ShadowToast.getLatestToast()==null?null:texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView())));
		s = app.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		System.out.println("SCREEN " + (s == null ? null : s.getClass()));
		for (int i = 0; i < 40; i++) { Thread.sleep(25); AppHarness.idle(); }
		System.out.println("TEXTS " + texts(decor));
		android.widget.ListView list = decor.findViewById(com.facebook.android.R.id.contact_list);
		System.out.println("LIST " + list.getCount());
		android.database.Cursor c = app.main.getContentResolver().query(android.provider.ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		System.out.println("PROVIDER " + c.getCount());
		for (int i = 0; i < list.getCount(); i++) System.out.println("ITEM " + i + " " + list.getItemAtPosition(i));
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppHarness.idle();
		s = app.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		System.out.println("SCREEN " + (s == null ? null : s.getClass()));
		System.out.println("TEXTS " + texts(decor));
	}

	static void dbg(String s) {
		try (java.io.FileWriter w = new java.io.FileWriter("/tmp/c6_dbg.txt", true)) { w.write(s + "\n"); } catch (Exception e) { }
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
