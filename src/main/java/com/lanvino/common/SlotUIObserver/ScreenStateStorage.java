/*
 * Keeps per-screen state objects in memory, keyed by a screen class id plus an ordered list of
 * instance identifiers. Callers save a ScreenState under a ScreenKey and later restore it with an
 * equal key. ScreenKey's equals and hashCode compare the id and then each instance element in
 * order, so two keys built separately from the same values find the same entry. A ScreenState is a
 * name-keyed map of arbitrary values.
 */
package com.lanvino.common.SlotUIObserver;

import java.util.ArrayList;
import java.util.HashMap;

public class ScreenStateStorage
{
    private HashMap<ScreenKey, ScreenState> mScreenStates =
        new HashMap<ScreenKey, ScreenState>();

    /**
     * A second save under an equal key replaces the earlier state. The reference is stored as is,
     * so later setData calls on that object are seen by restoreScreenState.
     */
    public void saveScreenState(ScreenKey screenKey, ScreenState screenState)
    {
        mScreenStates.put(screenKey, screenState);
    }

    /**
     * Returns null when nothing has been saved under an equal key.
     */
    public ScreenState restoreScreenState(ScreenKey screenKey)
    {
        return mScreenStates.get(screenKey);
    }

    public static class ScreenKey
    {
        private int mScreenClassId;
        private ArrayList<Object> mScreenInstanceId;

        /**
         * Arguments are copied in call order, so ScreenKey(3, "a", 7) equals another ScreenKey(3,
         * "a", 7) but not ScreenKey(3, 7, "a").
         */
        public ScreenKey(int aScreenClassId, Object ... aScreenInstanceId)
        {
            mScreenClassId = aScreenClassId;
            mScreenInstanceId = new ArrayList<Object>();

            for (Object o : aScreenInstanceId)
            {
                mScreenInstanceId.add(o);
            }
        }

        public int getScreenClassId()
        {
            return mScreenClassId;
        }

        /**
         * Returns the key's own list, so changing it changes this key's equals and hashCode
         * results, including while the key is stored in the map.
         */
        public ArrayList<Object> getScreenInstanceId()
        {
            return mScreenInstanceId;
        }

        @Override
        public boolean equals(Object aObj)
        {
            // Starts as true so that comparing a key with itself skips all checks.
            boolean equal = true;

            if (aObj != this)
            {
                if (!(aObj instanceof ScreenKey))
                {
                    equal = false;
                }
                else
                {
                    ScreenKey ask = (ScreenKey)aObj;

                    if (ask.mScreenClassId != mScreenClassId)
                    {
                        equal = false;
                    }
                    else
                    {
                        ArrayList askId = ask.mScreenInstanceId;

                        if (askId.size() != mScreenInstanceId.size())
                        {
                            return false;
                        }

                        for (int i = 0; i < mScreenInstanceId.size(); i++)
                        {
                            Object id1 = mScreenInstanceId.get(i);
                            Object id2 = askId.get(i);

                            // A null element matches only a null element at the same index.
                            if (id1 == null ? id2 != null : !id1.equals(id2))
                            {
                                return false;
                            }
                        }
                    }
                }
            }

            return equal;
        }

        @Override
        public int hashCode()
        {
            // Worked example: class id 2 with elements whose hash codes are 5 and null gives
            // 31*2+5 = 67, then 31*67+0 = 2077.
            int hash = mScreenClassId;

            for (Object o : mScreenInstanceId)
            {
                hash = 31 * hash + (o == null ? 0 : o.hashCode());
            }

            return hash;
        }
    }

    public static class ScreenState
    {
        private HashMap<String, Object> mDataMap = new HashMap<String, Object>();

        public Object getData(String dataName)
        {
            return mDataMap.get(dataName);
        }

        public void setData(String dataName, Object dataValue)
        {
            mDataMap.put(dataName, dataValue);
        }

        /**
         * A name set to a null value still counts as an entry.
         */
        public boolean isEmpty()
        {
            return mDataMap.isEmpty();
        }
    }
}
