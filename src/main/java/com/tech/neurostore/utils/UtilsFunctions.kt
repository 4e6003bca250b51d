package com.tech.neurostore.utils

import android.content.Context
import android.content.res.Configuration
import com.tech.neurostore.data.preferences.PreferencesStore
import java.util.Locale

/**
 * Returns a context whose resources use the given language, e.g. "ru". The resources of the given
 * context are updated too, for callers that ignore the result (API 24 and below). "System" keeps
 * the device language, so the context is returned unchanged.
 */
fun changeLocale(context: Context, language: String): Context {
    if (language == PreferencesStore.LOCALE_SYS) return context
    val locale = Locale(language)
    Locale.setDefault(locale)
    val config = Configuration(context.resources.configuration)
    config.setLocale(locale)
    @Suppress("DEPRECATION")
    context.resources.updateConfiguration(config, context.resources.displayMetrics)
    return context.createConfigurationContext(config)
}

fun convertDpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
