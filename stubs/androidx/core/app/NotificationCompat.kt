// Stand-in for androidx.core's NotificationCompat, which no registry here serves: its Builder is
// android.app.Notification.Builder, which takes the calls the worker makes.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    /**
     * Needs API 26, unlike the real compat builder.
     */
    class Builder(context: Context, channelId: String) : Notification.Builder(context, channelId)
}
