package com.lanvino.common.controller;

import com.lanvino.common.connectivity.IGenericContext;

/**
 * Controller context type, base/marker interface.
 */
public interface ICtrlContext extends IGenericContext
{

}
