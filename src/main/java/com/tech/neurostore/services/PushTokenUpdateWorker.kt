/*
 * Takes the token that PushService queued under PUSH_TOKEN and passes it to the repository. A
 * missing or empty token is skipped and still counts as success, while any exception gives
 * Result.failure, which WorkManager does not retry.
 */
package com.tech.neurostore.services

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tech.neurostore.data.Repository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PushTokenUpdateWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams), KoinComponent {
    private val repository: Repository by inject()
    override fun doWork(): Result {
        return try {
            val newToken = inputData.getString(PushService.PUSH_TOKEN)
            if(!newToken.isNullOrEmpty()){
                // Saved before doWork returns, so a failure to save is reported as failure.
                repository.setNewPushToken(newToken)
            }
            Result.success()
        } catch (exception: Exception) {
            Result.failure()
        }

    }
}
