/*
 * Push-notification receiver that reports registration changes to the push server. Registering and
 * unregistering both call enablePush, which sets the shared enable flag and sends an encrypted
 * request carrying the device token. The request blocks until the server answers or the default
 * timeout passes.
 */
package com.zenlelor.madtracks;

import android.content.Context;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.pushnotification.AbstractC2DMPushNotificationReceiver;
import com.zenlelor.nusdk.pushnotification.C2DMessaging;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.net.WebConnection;

public class PushNotificationReceiver extends AbstractC2DMPushNotificationReceiver
{
	public PushNotificationReceiver()
	{
		// SENDER_ID, MAIN_PACKAGE and MAIN_ACTIVITY are not declared in this class.
		super(SENDER_ID, MAIN_PACKAGE, MAIN_ACTIVITY);
	}	
	
	@Override
	protected void onProcessCustomPayloadToImplement(JSONMessagePayload payloadDict)
	{
	}
	
	@Override
	protected void registerWithServerToImplement(Context pContext, String pRegistrationID) 
	{
		PushNotificationReceiver.enablePush(true);
	}

	@Override
	protected void unregisterWithServerToImplement(Context pContext, String pRegistrationID) 
	{
		PushNotificationReceiver.enablePush(false);
	}
	
	public static void enablePush(boolean pEnable)
	{
		// The static flag is set before the request, so it changes even if the server call fails.
		AbstractC2DMPushNotificationReceiver.bEnablePush = pEnable;
        String deviceToken = C2DMessaging.getRegistrationId(m_mainActivity.getApplicationContext());
		// Example: enabling with token T builds "?action=enable&DevToken=T", which is appended to
		// the push server URL.
		String strMsg = "?action=" + (pEnable ? "enable" : "disable") + "&DevToken=" + deviceToken;
        WebConnection connection = new WebConnection();
		connection.enableEncryption(true);
		connection.setEncryptionKey(NuCore.getGameKey());
		connection.addUniteInitHeader();
		connection.sendRequest(NuCore.Servers.getServerUrl(Config.eNuModule.PushNotification.toString()) + strMsg);
		// Blocks the calling thread until the response arrives or the default timeout passes.
		connection.waitForServerResponse(Config.CONNECTION_DEFAULT_TIMEOUT);
	}
}
