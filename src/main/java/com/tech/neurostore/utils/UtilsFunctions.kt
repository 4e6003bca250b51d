package com.tech.neurostore.utils

import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.util.Locale

/*
 * Plain forms of the helpers. They hand over to the extension forms in Extensions.kt, which must
 * stay in that other file (same JVM signatures).
 */

fun gone(view: View, gone: Boolean) = view.gone(gone)

fun showToast(context: Context, message: String) = context.showToast(message)

fun showDialog(context: Context, title: String, message: String): AlertDialog =
    context.showDialog(title, message)

fun hideKeyboard(context: Context) = context.hideKeyboard()

fun forceShowKeyboard(context: Context) = context.forceShowKeyboard()

fun getErrorName(code: Int, context: Context): String = code.getErrorName(context)

fun getErrorReadable(e: Exception, context: Context): String = e.getErrorReadable(context)

/**
 * Returns a context whose resources use the given language, e.g. "ru". The resources of the given
 * context are updated too, for callers that ignore the result (API 24 and below). "System" keeps
 * the device language, so the context is returned unchanged.
 */
fun changeLocale(context: Context, language: String): Context {
    if (language == "System") return context
    val locale = Locale(language)
    Locale.setDefault(locale)
    val config = Configuration(context.resources.configuration)
    config.setLocale(locale)
    @Suppress("DEPRECATION")
    context.resources.updateConfiguration(config, context.resources.displayMetrics)
    return context.createConfigurationContext(config)
}

fun convertDpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
