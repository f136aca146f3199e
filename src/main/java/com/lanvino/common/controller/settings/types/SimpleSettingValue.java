package com.lanvino.common.controller.settings.types;

/**
 * A setting value that fits in one line of text, so it can be an element of an array, a list, a
 * key/value pair, a container or an account.
 */
public abstract class SimpleSettingValue extends SettingValue
{
	/**
	 * serializeSimple and deserializeSimple must be exact inverses, because containers store each
	 * element as one such line.
	 */
	public SimpleSettingValue(SettingType type)
	{
		super(type);
	}

	/**
	 * @return the value as one line of text
	 */
	public abstract String serializeSimple();

	/**
	 * Reads the value from one line of text made by serializeSimple.
	 */
	public abstract void deserializeSimple(String value);
}
