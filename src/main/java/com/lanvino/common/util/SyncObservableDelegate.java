/*
 * Holds observers through weak references, so attaching does not keep them alive, and runs a
 * caller-supplied action on each live one. Attach, detach and notify are synchronized on the
 * instance. Each loop walks a copy-on-write snapshot, so dead entries can be removed while
 * iterating.
 */
package com.lanvino.common.util;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncObservableDelegate<T> implements IObservable<T>
{
	private final List<WeakReference<T>> m_observers = new CopyOnWriteArrayList<WeakReference<T>>();
	
	
	@Override
	public synchronized void attachObserver(T a_observer)
	{
		if (a_observer == null)
			throw new NullPointerException("observer is null");

		// The list is not checked for duplicates, so an observer attached twice is notified twice;
		// detach removes every copy.
		m_observers.add(new WeakReference<T>(a_observer));
	}

	
	@Override
	public synchronized void detachObserver(T a_observer)
	{
		if (a_observer == null)
			throw new NullPointerException("observer is null");
		
		for ( WeakReference<T> weakRef :  m_observers )
		{
			T weakListener = weakRef.get();
			
			// remove dead references and the given observer from the list
			if ( (weakListener == null) || (weakListener == a_observer) )
			{
				m_observers.remove(weakRef);
			}
		}
	}
	

	public synchronized void notifyObserver(INotificationAction<T> a_action)
	{
		for ( WeakReference<T> weakRef : m_observers )
		{
			T weakListener = weakRef.get(); 
			
			// remove dead links and notify only live listeners
			if ( null == weakListener )
				m_observers.remove(weakRef);
			else
				a_action.execute(weakListener);
		}
	}
}
