package com.lanvino.voip.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lanvino.common.util.Log;

/**
 * Button preference that opens a web page of the service provider; when the account's user name
 * is given it goes along as a query parameter. The password never goes into the address, which the
 * browser keeps in its history and logs and sends on as referrer; the page asks for it itself.
 */
public class WebButtonPreference extends ButtonPreference2
{
	private String mUrl;
	private String mUsername;
	private String mPassword;

	public WebButtonPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public void setUsername(String username)
	{
		mUsername = username;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if (TextUtils.isEmpty(mUrl))
		{
			Log.w("WebButtonPreference", "no URL for " + getKey());
			return;
		}
		Uri.Builder builder = Uri.parse(mUrl).buildUpon();
		if (!TextUtils.isEmpty(mUsername))
		{
			builder.appendQueryParameter("username", mUsername);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			getContext().startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e("WebButtonPreference", "no browser for " + mUrl);
		}
	}
}
