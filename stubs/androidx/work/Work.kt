// Stand-in for androidx.work (WorkManager), which no registry here serves: the members ExportWorker calls.
package androidx.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

data class Data(val values: Map<String, Any?>) {
    fun getString(key: String) = values[key] as? String
    fun getLong(key: String, defaultValue: Long) = values[key] as? Long ?: defaultValue
    fun getInt(key: String, defaultValue: Int) = values[key] as? Int ?: defaultValue
    fun getFloat(key: String, defaultValue: Float) = values[key] as? Float ?: defaultValue
    fun getBoolean(key: String, defaultValue: Boolean) = values[key] as? Boolean ?: defaultValue
}

fun workDataOf(vararg pairs: Pair<String, Any?>) = Data(mapOf(*pairs))

class WorkerParameters(val inputData: Data)

class ForegroundInfo(val notificationId: Int, val notification: Notification, val foregroundServiceType: Int)

abstract class CoroutineWorker(val applicationContext: Context, params: WorkerParameters) {
    val inputData = params.inputData
    open val coroutineContext: CoroutineContext = Dispatchers.Unconfined
    val progress = mutableListOf<Data>()

    abstract suspend fun doWork(): Result

    // Only appends to progress; real WorkManager publishes progress to observers instead.
    suspend fun setProgress(data: Data) {
        progress += data
    }

    // Only posts the notification; real setForeground also makes the work a foreground service.
    suspend fun setForeground(info: ForegroundInfo) {
        applicationContext.getSystemService(NotificationManager::class.java)!!.notify(info.notificationId, info.notification)
    }

    data class Result(val succeeded: Boolean, val outputData: Data) {
        companion object {
            fun success(outputData: Data) = Result(true, outputData)
            fun failure(outputData: Data) = Result(false, outputData)
        }
    }
}
