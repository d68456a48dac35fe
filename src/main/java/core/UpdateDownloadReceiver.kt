/*
 * Listens for download broadcasts and acts only on the one id given at construction, unregistering
 * itself when that id arrives.
 */
package core

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Waits for the system download of the update APK. When that download completes it stops
 * listening; the next update check finds the file and offers to install it.
 */
class UpdateDownloadReceiver(private val downloadId: Long) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the id extra reads as -1, so it is ignored unless downloadId is -1.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == downloadId) {
            context.unregisterReceiver(this)
        }
    }
}
