package com.lanvino.common.util;

public class Utils {
}
