package com.brisalio.autour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Follows the battery's charge state. LoaderMediator registers it for ACTION_BATTERY_CHANGED
 * (a sticky broadcast, so the current state arrives at once) and is told of each change.
 */
public class PowerConnectionReceiver extends BroadcastReceiver
{
    private Boolean charging = null;

    public synchronized boolean isCharging()
    {
        return charging != null && charging;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Plugged into any power source counts as charging, even when the battery is full.
        boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        boolean changed;
        synchronized(this)
        {
            // The first report only sets the state.
            changed = charging != null && charging != isCharging;
            charging = isCharging;
        }
        if (changed)
        {
            LoaderMediator.batteryChargeStateChanged(isCharging);
        }
    }
}
