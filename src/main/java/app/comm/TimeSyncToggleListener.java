/*
 * Saves the time-sync switch state to the "time_sync" preference each time the switch changes,
 * writing synchronously with commit.
 */
package app.comm;

import android.widget.CompoundButton;

import kiosk.admin.DeviceSyncPanel;

public final class TimeSyncToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final DeviceSyncPanel panel;

    public TimeSyncToggleListener(DeviceSyncPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        DeviceSyncPanel deviceSyncPanel = this.panel;
        deviceSyncPanel.prefs.prefs.edit().putBoolean("time_sync", isChecked).commit();
    }
}
