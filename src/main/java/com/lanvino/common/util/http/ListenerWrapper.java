/*
 * Forwards each Volley response to a listener that can be swapped at any time; while it is null,
 * responses are silently dropped.
 */
package com.lanvino.common.util.http;

import com.android.volley.Response.Listener;

public class ListenerWrapper<T> implements Listener<T>
{
	Listener<T> mListener = null;
	
	public ListenerWrapper( Listener<T> aListener )
	{
		setListener( aListener );
	}

	public void setListener( Listener<T> aListener )
	{
		mListener = aListener;
	}

	@Override
	public void onResponse( T response )
	{
		if( mListener != null )
			mListener.onResponse( response );
	}
}
