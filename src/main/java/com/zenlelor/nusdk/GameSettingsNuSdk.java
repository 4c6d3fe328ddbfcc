/*
 * Holds the fixed settings the SDK reads: app name, icon and main activity class, several service
 * identifiers, the resource ids of the busy-state layout and its views, and a NuCore.ConfigInfo.
 * Everything is static, so all of it is set up when the class first loads.
 */
package com.zenlelor.nusdk;

import com.zenlelor.madtracks.main;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.openfeint.api.R;

public final class GameSettingsNuSdk
{
	public static final String COMPANY_ID = "Example Games Inc.";
	public static final String APP_NAME = "Mad Tracks";
	public static final int MAIN_ICON = R.drawable.icon;
	public static final Class MAIN_CLASS = com.zenlelor.madtracks.main.class;
	
	public static final String CHANNEL_ID = "YOUR_CHANNEL_ID";
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	
	// busy state layout and view ids
	public static int BS_LAYOUT = R.layout.busy_state;
	/**
	 * Unlike the constants above, these view ids are not final, so other code may reassign them
	 * before the busy-state layout is built.
	 */
	public static int BS_TITLE = R.id.tvBusyStateTitle;
	public static int BS_ICON = R.id.ivBusyStateIcon;
	public static int BS_INFO_TEXT = R.id.tvBusyStateInfoText;
	public static int BS_PROGRESS = R.id.pbBusyStateProgress;
	public static int BS_HLAYOUT = R.id.llHorizontalLayout;
	public static int BS_BUTTON_INTERNAL = R.id.bButtonInternal;
	public static int BS_BUTTON_EXTERNAL = R.id.bButtonExternal;
	public static int BS_BUTTON_CONFIRM = R.id.bButtonConfirm;
	public static int BS_PROGRESS_TEXT = R.id.tvBusyStateProgressText;
	public static int BS_ACTION_TEXT = R.id.tvBusyStateActionText;

	public static NuCore.ConfigInfo nuCoreInfo = new NuCore.ConfigInfo();
	
	/**
	 * Static initializers run in textual order, so nuCoreInfo is already constructed when this
	 * block fills in its version, game key and market once at class load.
	 */
	static
	{

		nuCoreInfo.appVersion = "1.0.1-test";
		nuCoreInfo.gameKey = "YOUR_GAME_KEY";
		nuCoreInfo.market = Config.eMarket.Google;
	}
}
