package com.zaltanix.comsdk;

/**
 * WeChat settings shared by UnitySdk and its broadcast receiver; APP_ID is set by registerWxData.
 */
public class Constants {
	/**
	 * Mutable and not volatile; it stays empty until registerWxData assigns it.
	 */
	public static String APP_ID = "";
}
