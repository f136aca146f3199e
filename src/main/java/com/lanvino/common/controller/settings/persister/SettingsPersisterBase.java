package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Keeps the key layout shared by all persisters: a simple setting under its persist name, a
 * complex one as name_0, name_1, ... with no gaps.
 */
public abstract class SettingsPersisterBase implements ISettingsPersister
{

    protected String                    mFileName;

    public SettingsPersisterBase(String fileName)
    {
        mFileName = fileName;

        // Runs before the subclass constructor body and its field initializers, so initialize()
        // sees only mFileName.
        initialize();
    }

    /**
     * Initializes the Settings persister. 
     */
    protected abstract void initialize();

    /**
     * Defines if key exists in persister data or not. 
     * 
     * @param key - Key to check for existence.
     * @return TRUE if key exists in persister data. FALSE otherwise.
     */
    protected abstract boolean contains(String key);

    /**
     * Reads the value from Settings Persister data.
     * 
     * @param key - Value corresponding key.
     * @return Value associated with key.
     */
    protected abstract String read(String key);

    /**
     * Writes the value to Settings Persister.
     * 
     * @param key - Key associated with the value.
     * @param value - Value associated with the key.
     */
    protected abstract void write(String key, String value);

    /**
     * Removes key from Settings Persister.
     * 
     * @param key - Key to remove.
     */
    protected abstract void remove(String key);

    @Override
    public boolean isPersisted(ESetting persistSetting)
    {
        // A complex setting counts as persisted when its first line, name_0, exists.
        return persistSetting.getType().isSimpleSetting() ? contains(persistSetting.getPersistName()) : contains(persistSetting
                .getPersistName() + "_0");
    }

    @Override
    public ArrayList<String> readRaw(String persistName, boolean isSimpleSetting)
    {
        ArrayList<String> result = new ArrayList<String>();
        if (isSimpleSetting)
        {
            // A missing key gives the result of read(), which may be null, as the single element.
            result.add(read(persistName));
        }
        else
        {
            // Complex values are stored as numbered lines: name_0, name_1, ...
            result.add(read(persistName + "_0"));
            int lineNum = 1;
            for (String persisterKey = persistName + "_" + lineNum; contains(persisterKey); lineNum++, persisterKey =
                    persistName + "_" + lineNum)
            {
                result.add(read(persisterKey));
            }
        }
        return result;
    }

    @Override
    public ArrayList<String> readRaw(ESetting persistSetting)
    {
        return readRaw(persistSetting.getPersistName(), persistSetting.getType().isSimpleSetting());
    }

    @Override
    public void writeRaw(ESetting persistSetting, String[] value)
    {
        // Raw value is an array of strings
        int i = 0;
        if (persistSetting.getType().isSimpleSetting())
        {
            // Only value[0] is stored; an empty array throws ArrayIndexOutOfBoundsException.
            write(persistSetting.getPersistName(), value[i]);
        }
        else
        {
            // Write all lines
            for (i = 0; i < value.length; i++)
            {
                String persisterKey = persistSetting.getPersistName() + "_" + i;
                write(persisterKey, value[i]);
            }

            // Remove all obsolete preferences
            for (String persisterKey = persistSetting.getPersistName() + "_" + i; contains(persisterKey); i++, persisterKey =
                    persistSetting.getPersistName() + "_" + i)
            {
                remove(persisterKey);
            }
        }
    }

    @Override
    public void writeSettingValue(ESetting persistSetting, SettingValue value)
    {
        writeRaw(persistSetting, value.serialize());
    }
}
