/*
 * Schedules a background job that refreshes the stored auth token every five days while a network
 * connection is available, and runs it. startPeriodicRefreshTokenTask enqueues a unique periodic
 * request under REFRESH_TOKEN_WORKER_NAME, and cancelPeriodicRefreshTokenTask cancels work under
 * that same name. WorkManager then calls doWork, which asks the injected repository for a new
 * token only when one is already stored, and saves the new access token and its expiry.
 */
package com.tech.neurostore.services

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.tech.neurostore.data.Repository
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RefreshTokenWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams), KoinComponent {

    companion object {
        /**
         * Both the enqueue and the cancel calls use this name, so work scheduled under a different
         * name would not be cancelled.
         */
        val REFRESH_TOKEN_WORKER_NAME = "RefreshTokenWorker"

        fun cancelPeriodicRefreshTokenTask(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(
                REFRESH_TOKEN_WORKER_NAME
            )
        }

        fun startPeriodicRefreshTokenTask(context: Context) {
            Log.d("WORKER", "startPeriodicRefreshTokenTask")
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val periodicSyncDataWork = PeriodicWorkRequest.Builder(
                RefreshTokenWorker::class.java,
                5,
                TimeUnit.DAYS,
            ).setConstraints(constraints)
                .build()
            // With REPLACE, each call cancels the existing periodic request and enqueues a new
            // one, so the five-day period restarts from the latest call.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                REFRESH_TOKEN_WORKER_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicSyncDataWork
            )
        }

    }

    /**
     * Resolved through Koin the first time doWork reads it.
     */
    private val repository: Repository by inject()

    override suspend fun doWork(): Result {
        Log.d("WORKER", "doWork")
        try {
            // When no token is stored, nothing is refreshed and the worker still returns success.
            if (repository.getAuthToken().isNotEmpty()) {
                val result = repository.refreshToken()
                if (result.isSuccessful) {
                    Log.d("WORKER", "Successful")
                    val response = result.body()
                        ?: throw IllegalStateException("WORKER ERROR")
                    // A successful HTTP response can still carry a nonzero error code. That case
                    // fails and leaves the stored token unchanged.
                    if (response.error.code != 0) return Result.failure()
                    repository.setAuthToken(response.accessToken)
                    repository.setTokenExpiresTime(response.expiresIn)
                } else {
                    Log.d("WORKER", "Failure")
                    return Result.failure()
                }
            }
            Log.d("WORKER", "FINISH")
        } catch (e: Exception) {
            return Result.failure()
        }
        return Result.success()
    }

}
