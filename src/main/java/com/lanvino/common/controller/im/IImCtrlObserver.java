package com.lanvino.common.controller.im;

public interface IImCtrlObserver {
}
