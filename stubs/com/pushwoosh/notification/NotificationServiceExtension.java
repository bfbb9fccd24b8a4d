package com.pushwoosh.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/*
 * Stand-in for Pushwoosh's NotificationServiceExtension (see README). The app names its
 * extension in the manifest's meta-data com.pushwoosh.notification_service_extension;
 * a tapped notification reaches that extension through openPush, as through the real SDK.
 */

public class NotificationServiceExtension {
	public static void openPush(Context context, Bundle data) throws Exception {
		Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		NotificationServiceExtension extension = (NotificationServiceExtension) Class.forName(metaData.getString("com.pushwoosh.notification_service_extension")).getDeclaredConstructor().newInstance();
		extension.m_Context = context.getApplicationContext();
		extension.startActivityForPushMessage(new PushMessage(data));
	}

	/* opens the app */
	protected void startActivityForPushMessage(PushMessage message) {
		Intent intent = m_Context.getPackageManager().getLaunchIntentForPackage(m_Context.getPackageName());
		m_Context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private Context m_Context;
}
