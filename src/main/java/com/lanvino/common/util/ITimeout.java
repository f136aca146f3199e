package com.lanvino.common.util;

public interface ITimeout {
	// obj in param allows to distinct different timeouts
	public void onTimeout(Object obj); 
}
