/*
 * Starts BeaconService on the broadcast it receives, which its log names as boot completion. An
 * IllegalStateException from startService is printed and swallowed, so the receiver returns
 * normally.
 */
package it.mivivia.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent beaconServiceStartIntent = new Intent(context, BeaconService.class);
            context.startService(beaconServiceStartIntent);

            Log.d("beacon", "BOOT COMPLETE starting beacon service");
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }



    }
}
