/*
 * Forwards each broadcast it receives to NotifycationService with a netConnectChange extra, which
 * makes the service rebuild its notification.
 */
package com.zalvoria.simpletorch.notifycation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NetConnectReceiver extends BroadcastReceiver  {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serIntent = new Intent(context, NotifycationService.class);
		Bundle bundle = new Bundle();
		bundle.putString("netConnectChange", "change");
		serIntent.putExtras(bundle);
		context.startService(serIntent);

	}

}
