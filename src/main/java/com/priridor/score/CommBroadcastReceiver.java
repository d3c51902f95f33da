/*
 * Logs each broadcast it receives under the tag Main at error level and does nothing else.
 */
package com.priridor.score;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CommBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Main","onReceive");
    }
}
