package com.tech.neurostore

import android.app.Application
import androidx.work.Configuration
import com.tech.neurostore.di.authViewModel
import com.tech.neurostore.di.cacheModule
import com.tech.neurostore.di.fridgeViewModel
import com.tech.neurostore.di.historyViewModel
import com.tech.neurostore.di.infoViewModel
import com.tech.neurostore.di.mainViewModel
import com.tech.neurostore.di.menuViewModel
import com.tech.neurostore.di.networkModule
import com.tech.neurostore.di.prefModule
import com.tech.neurostore.di.repositoryModule
import com.tech.neurostore.di.settingsViewModel
import com.tech.neurostore.di.walletViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Starts Koin with the Android context before any activity, fragment or worker asks for it.
 * As a Configuration.Provider it also lets WorkManager start on first use, since library
 * manifests (and so WorkManager's own initializer) are not merged into this app's manifest.
 */
class App : Application(), Configuration.Provider {

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(
                listOf(
                    networkModule,
                    repositoryModule,
                    prefModule,
                    cacheModule,
                    authViewModel,
                    mainViewModel,
                    fridgeViewModel,
                    settingsViewModel,
                    walletViewModel,
                    historyViewModel,
                    menuViewModel,
                    infoViewModel
                )
            )
        }
    }
}
