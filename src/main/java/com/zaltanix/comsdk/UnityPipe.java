/*
 * Sends SDK results back into Unity through UnitySendMessage. Each call addresses a named method
 * on the "Client" GameObject with a single string argument, and the download outcome goes to the
 * "GoogleObb" object.
 */
package com.zaltanix.comsdk;

import com.unity3d.player.UnityPlayer;

public class UnityPipe
{
	/**
	 * Currency codes returned by getCurrencyCode implementations.
	 */
	public static final int CN = 0;
	public static final int USA = 1;
	public static final int JP = 2;

	private static final String SDK_CALLBACK_GAMEOBJECT = "Client";
	private static final String SDK_LOGIN_CALLBACK = "OnSdkLoginCallBack";
	private static final String SDK_PAY_CALLBACK = "OnPayResultCallBack";
	private static final String SDK_QUIT_CALLBACK = "OnSdkQuitCallBack";
	private static final String SDK_SENDMSG_CALLBACK = "OnSdkSendMsgCallBack";
	/**
	 * Result strings passed as the callback argument; UnitySdk.quitGame sends FAILD_CODE.
	 */
	public static final String SUCCESS_CODE = "0";
	public static final String FAILD_CODE = "1";	

	private static void callUnityMethod(String method, String ret)
	{
		UnityPlayer.UnitySendMessage(SDK_CALLBACK_GAMEOBJECT, method, ret);
	}

	// 登录回调
	public static void onSdkLoginCallBack(String ret)
	{
		callUnityMethod(SDK_LOGIN_CALLBACK, ret
		);
	}

	// 支付结果回调
	public static void onPayResultCallBack(String ret)
	{
		callUnityMethod(SDK_PAY_CALLBACK, ret);
	}

	public static void onSdkQuitCallBack(String ret)
	{
		callUnityMethod(SDK_QUIT_CALLBACK, ret);
	}

	public static void onSdkSendMsgCallBack(String ret)
	{
		callUnityMethod(SDK_SENDMSG_CALLBACK, ret);
	}

	public static void onDownLoadObbSuccess()
	{
		// Success is reported as "0" and disposal below as "-1", both to FetchObbRet.
		UnityPlayer.UnitySendMessage("GoogleObb", "FetchObbRet", "0");
	}

	public static void onDownLoadObbDispose()
	{
		UnityPlayer.UnitySendMessage("GoogleObb", "FetchObbRet", "-1");
	}
}
