/*
 * Receives broadcasts and ignores every intent.
 */
package com.mivorio.dev794332.app946720;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
	}
}
