/*
 * Declares Koin modules that build the app's object graph: singletons for preferences, cache and
 * the repository, plus one view-model factory per screen. Repository pulls both APIs,
 * PreferencesStore and CacheStore from the container, so every module providing them must be
 * loaded in the same Koin start.
 */
package com.tech.neurostore.di

import com.tech.neurostore.data.Repository
import com.tech.neurostore.data.cache.CacheStore
import com.tech.neurostore.data.network.api.NeuroshopApi
import com.tech.neurostore.data.network.api.TouchcardApi
import com.tech.neurostore.data.preferences.PreferencesStore
import com.tech.neurostore.ui.authorization.viewmodel.AuthViewModel
import com.tech.neurostore.ui.fridge.viewmodel.FridgeViewModel
import com.tech.neurostore.ui.info.viewmodel.InfoViewModel
import com.tech.neurostore.ui.main.viewmodel.MainViewModel
import com.tech.neurostore.ui.menu.viewmodel.MenuViewModel
import com.tech.neurostore.ui.settings.history.viewmodel.HistoryViewModel
import com.tech.neurostore.ui.settings.viewmodel.SettingsViewModel
import com.tech.neurostore.ui.wallet.viewmodel.WalletViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Built once, on first request; a missing binding shows up as a resolution error only when
 * Repository is first injected.
 */
val repositoryModule = module { single { Repository(get<NeuroshopApi>(), get<TouchcardApi>(), get<PreferencesStore>(), get<CacheStore>()) } }

/**
 * androidContext() fails unless Koin was started with an Android context.
 */
val prefModule = module { single { PreferencesStore(androidContext()) } }

val cacheModule = module { single { CacheStore() } }

/**
 * viewModel ties each instance to its ViewModelStoreOwner, so a screen recreated after rotation
 * keeps the same AuthViewModel.
 */
val authViewModel = module { viewModel { AuthViewModel() } }

val mainViewModel = module { viewModel { MainViewModel() } }

val fridgeViewModel = module { viewModel { FridgeViewModel() } }

val settingsViewModel = module { viewModel { SettingsViewModel() } }

val walletViewModel = module { viewModel { WalletViewModel() } }

val historyViewModel = module { viewModel { HistoryViewModel() } }

val menuViewModel = module { viewModel { MenuViewModel() } }

/**
 * Like the others, this module takes effect only once passed to Koin's module list.
 */
val infoViewModel = module { viewModel { InfoViewModel() } }
