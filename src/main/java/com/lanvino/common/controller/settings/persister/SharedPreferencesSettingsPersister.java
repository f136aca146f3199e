/*
 * Stores settings in the Android SharedPreferences file named by mFileName. Reads go straight to
 * the preferences. Writes and removes are staged in an editor that is opened on the first change,
 * and flush commits them. Staged changes stay invisible to contains and read until flush succeeds.
 */
package com.lanvino.common.controller.settings.persister;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;

public class SharedPreferencesSettingsPersister extends SettingsPersisterBase
{

    private SharedPreferences       mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    public SharedPreferencesSettingsPersister(String fileName)
    {
        super(fileName);
    }

    @Override
    protected void initialize()
    {
        // This runs inside the base constructor, so mSharedPreferences is set before any other
        // method can be called.
        mSharedPreferences = Utils.getContext().getSharedPreferences(mFileName, Context.MODE_PRIVATE);
    }

    @Override
    protected boolean contains(String key)
    {
        return mSharedPreferences.contains(key);
    }

    @Override
    protected String read(String key)
    {
        String result = mSharedPreferences.getString(key, null);
        return result;
    }

    @Override
    protected void write(String key, String value)
    {
        setDirty(true);
        // setDirty(true) above must run first, because it creates mEditor when none is open.
        mEditor.putString(key, value);
    }

    @Override
    protected void remove(String key)
    {
        setDirty(true);

        mEditor.remove(key);
    }

    @Override
    public void flush()
    {
        // A failed commit logs memory info and throws before setDirty(false), so the editor and
        // its staged changes are kept.
        if (isDirty() && !mEditor.commit())
        {
            LogUtils.logMemoryInfo();
            final String errMsg = "initializeMaps() - could not commit shared preferences.";
            Log.e("SharedPreferencesSettingsPersister", errMsg);
            throw new RuntimeException(errMsg);
        }
        setDirty(false);
    }

    /**
     * true reuses an open editor so that edits accumulate. false drops the editor, which discards
     * any changes not yet committed.
     */
    protected void setDirty(boolean dirty)
    {
        if (dirty && mEditor == null)
        {
            mEditor = mSharedPreferences.edit();
        }
        else if (!dirty)
        {
            mEditor = null;
        }
    }

    protected boolean isDirty()
    {
        return mEditor != null;
    }
}
