package com.lanvino.common.connectivity;

/**
 * Generic context type, base/marker interface.
 */
public interface IGenericContext
{

}
