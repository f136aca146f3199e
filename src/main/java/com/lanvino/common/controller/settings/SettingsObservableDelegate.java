package com.lanvino.common.controller.settings;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Default implementation of observable pattern delegate for Settings observers.
 * 
 */
public class SettingsObservableDelegate<T> implements IObservable<T> {

    /**
     * Copy-on-write means callers can iterate and remove in the same loop without a
     * ConcurrentModificationException. Observers are held weakly, so a registration alone does not
     * keep an observer alive.
     */
    private final List<SettingsObserverEntry> m_observers = new CopyOnWriteArrayList<SettingsObserverEntry>();

    /**
     * Adds observer to the list with null ESettingsGroup
     * 
     * @param a_observer
     *            Observer to add to observer list
     */
    @Override
    public synchronized void attachObserver( final T a_observer ) {

        if ( a_observer == null ) {
            throw new NullPointerException( "observer is null" );
        }

        // A null groups array means the observer hears every change, not none.
        m_observers.add( new SettingsObserverEntry( new WeakReference<T>( a_observer ), null ) );
    }

    /**
     * Adds observer to list with a provided array of ESettingGroup. This observer will only be called if onSettingsChanged is notified with
     * an appropriate ESetting (which belongs to one of provided groups)
     * 
     * @param a_observer
     *            Observer to add to observer list
     * @param groups
     *            Groups to observe
     */
    public synchronized void attachObserver( final T a_observer, final ESettingGroup[] groups ) {

        if ( a_observer == null ) {
            throw new NullPointerException( "observer is null" );
        }
        
        // Passing null groups behaves like the single-argument attach. An empty array means the
        // observer is never notified.
        m_observers.add( new SettingsObserverEntry( new WeakReference<T>( a_observer ), groups ) );
    }

    /**
     * Method remove observer from list. Removes also observers whose WeakReference has been cleared.
     * 
     * @param observer
     *            Observer to remove
     */
    @Override
    public synchronized void detachObserver( final T observer ) {

        if ( observer == null ) {
            throw new NullPointerException( "observer is null" );
        }

        // Besides the given observer, this also removes entries whose referent has already been
        // collected. Entries are compared by identity, and all duplicate registrations are
        // removed.
        for ( final SettingsObserverEntry l : m_observers ) {
            final T obs = l.mWeakReference.get();
            if (( obs == null ) || ( obs == observer )) {
                m_observers.remove( l );
            }
        }

    }

    /**
     * Helper method for notifying observers on non-breakable action.
     * 
     * @param a_action
     *            Action to notify observers about
     * @see INotificationAction
     */
    public synchronized void notifyObserver( final INotificationAction<T> a_action ) {

        // Collected observers are pruned here while notifying. The copy-on-write list lets the
        // loop keep running after a removal.
        for ( final SettingsObserverEntry l : m_observers ) {
            final T obs = l.mWeakReference.get();
            if ( obs != null ) {
                a_action.execute( obs );
            } else {
                // Remove weak reference from listeners - listener object has been destroyed
                m_observers.remove( l );
            }
        }

    }

    /**
     * Helper method for notifying observers on non-breakable action, filtered by the groups of the changed settings.
     * 
     * @param a_action
     *            Action to notify observers about
     * @see INotificationAction
     */
    public synchronized void notifyObserver( final INotificationAction<T> a_action, Set<ESetting> a_changedSettings ) {

        for ( final SettingsObserverEntry l : m_observers ) {
            final T obs = l.mWeakReference.get();
            if ( obs != null ) {
                boolean executeAction = false;
                // Entries with null groups skip filtering and are always notified.
                if ( l.mGroups == null ) {
                    executeAction = true;
                }
                
                if ( !executeAction ) {                
                    // this logic checks for groups registration
                    ESettingGroup groups[] = l.mGroups;        
                    // The break only leaves the inner loop, so the outer loop keeps checking
                    // groups. The observer is still executed at most once.
                    for ( ESettingGroup g : groups ) {
                        for ( ESetting s : a_changedSettings ) {
                            if ( s.isInGroup( g ) ) {
                              executeAction = true;
                              break;
                            }
                        }
                    }
                }
                
                if ( executeAction ) {
                    a_action.execute( obs );
                }                         
            } else {
                // Remove weak reference from listeners - listener object has been destroyed
                m_observers.remove( l );
            }
        }

    }
    
    /**
     * Pairs the weak reference to an observer with the groups it is interested in.
     */
    private class SettingsObserverEntry
    {
        WeakReference<T> mWeakReference;
        ESettingGroup[] mGroups;
        
        SettingsObserverEntry(WeakReference<T> a_weakReference, ESettingGroup[] a_groups) 
        {
            mWeakReference = a_weakReference;
            mGroups = a_groups;     
        }
    }
    
}
