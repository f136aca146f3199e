/*
 * Keeps settings as key/value strings in an in-memory HashMap, using the line layout of
 * SettingsPersisterBase. Each write or remove sets the dirty flag, and flush clears it.
 */
package com.lanvino.common.controller.settings.persister;

import java.util.HashMap;

public final class CustomSettingsPersister extends SettingsPersisterBase
{
    private HashMap<String, String> mData;
    private boolean                 mIsDirty;

    public CustomSettingsPersister(String fileName)
    {
        super(fileName);
        mData = new HashMap<String, String>();
        mIsDirty = false;
    }
    
    /**
     * The base constructor calls this before mData is assigned, so it must not touch mData.
     */
    @Override
    protected void initialize()
    {
    }

    @Override
    protected boolean contains(String key)
    {
        return mData.containsKey(key);
    }

    @Override
    protected String read(String key)
    {
        return mData.get(key);
    }

    @Override
    protected void write(String key, String value)
    {
        // Marked dirty even when the stored value does not change.
        setDirty(true);
        mData.put(key, value);
    }

    @Override
    protected void remove(String key)
    {
        setDirty(true);
        mData.remove(key);
    }

    @Override
    public void flush()
    {
        // Data is kept in memory only, nothing is written out.
        if(isDirty())
        {
        }
        setDirty(false);
    }

    protected void setDirty(boolean dirty)
    {
        mIsDirty = dirty;
    }

    protected boolean isDirty()
    {
        return mIsDirty;
    }
}
