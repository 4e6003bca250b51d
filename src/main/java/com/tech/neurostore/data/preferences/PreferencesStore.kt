/*
 * Stores app settings and session values in one private SharedPreferences file, with the key names
 * kept in the companion object. Each property reads its key on every get and writes it with
 * apply() on every set, so this object caches nothing and always reflects the file. apply()
 * updates the in-memory map at once and writes to disk later, so a read right after a set sees the
 * new value. clearPref removes every key, after which each getter falls back to its own default.
 */
package com.tech.neurostore.data.preferences

import android.content.Context
import android.content.SharedPreferences

class PreferencesStore(val context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app, and every instance opens the same file by name, so
     * two stores see the same values.
     */
    private val pref: SharedPreferences =
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)

    companion object {
        const val PREF_FILE_NAME = "AppPreferences"
        const val LANGUAGE = "Language"
        // This is a stored value, not a key: it is what language returns when no language has been
        // saved.
        const val LOCALE_SYS = "System"
        const val IS_FIRST_START = "IsFirstStart"
        const val IS_LOGGED_IN = "IsLoggedIn"
        const val LOGIN_PHONE = "LoginPhone"
        const val FINGERPRINT_TOKEN = "FingerprintToken"
        const val BIOMETRIC = "biometric"
        const val AUTH_TOKEN = "AuthToken"
        const val AUTH_TOKEN_TIMESTAMP = "AuthTokenTimestamp"
        const val PUSH_TOKEN = "PushToken"
        const val IS_PUSH_TOKEN_NEW = "IsPushTokenNew"
        const val USER_ID = "UserId"
        const val FAVORITE_TOKEN_CARD = "FavoriteTokenCard"
        const val TOKEN_EXPIRE_TIME = "TokenExpiresTime"
        const val PUSH_MESSAGE = "PushMessage"
        const val AUTH_PIN = "AuthPin"
        const val AUTH_TOKEN_DATE = "auth_token_date"
        const val TEST = "test"
    }

    /**
     * After this, isFirstStart reads true again and userId reads -1, because both return their
     * defaults once the keys are gone.
     */
    fun clearPref() {
        pref.edit().clear().apply()
    }

    /**
     * The default is true, so a fresh install counts as a first start until something writes
     * false.
     */
    var isFirstStart: Boolean
        get() = pref.getBoolean(IS_FIRST_START, true)
        set(status) = pref.edit().putBoolean(IS_FIRST_START, status).apply()

    var isLoggedIn: Boolean
        get() = pref.getBoolean(IS_LOGGED_IN, false)
        set(status) = pref.edit().putBoolean(IS_LOGGED_IN, status).apply()

    var isPinEnabled: Boolean
        get() = pref.getBoolean(AUTH_PIN, false)
        set(status) = pref.edit().putBoolean(AUTH_PIN, status).apply()

    /**
     * The setter accepts only a non-null String, so the key never holds null, and a missing key
     * returns "". That is why the !! here cannot fail for a value written by this class.
     */
    var phoneLogin: String
        get() = pref.getString(LOGIN_PHONE, "")!!
        set(phone) = pref.edit().putString(LOGIN_PHONE, phone).apply()

    var authToken: String
        get() = pref.getString(AUTH_TOKEN, "")!!
        set(token) = pref.edit().putString(AUTH_TOKEN, token).apply()

    var pushToken: String
        get() = pref.getString(PUSH_TOKEN, "")!!
        set(token) = pref.edit().putString(PUSH_TOKEN, token).apply()

    var isPushTokenNew: Boolean
        get() = pref.getBoolean(IS_PUSH_TOKEN_NEW, false)
        set(status) = pref.edit().putBoolean(IS_PUSH_TOKEN_NEW, status).apply()

    /**
     * Returns 0L until a value is written.
     */
    var tokenExpiresTime: Long
        get() = pref.getLong(TOKEN_EXPIRE_TIME, 0L)
        set(userId) = pref.edit().putLong(TOKEN_EXPIRE_TIME, userId).apply()

    var authTokenTimestamp: Long
        get() = pref.getLong(AUTH_TOKEN_TIMESTAMP, 0L)
        set(timestamp) = pref.edit().putLong(AUTH_TOKEN_TIMESTAMP, timestamp).apply()

    var fingerprintToken: String
        get() = pref.getString(FINGERPRINT_TOKEN, "")!!
        set(token) = pref.edit().putString(FINGERPRINT_TOKEN, token).apply()

    /**
     * Returns -1 when no id has been stored.
     */
    var userId: Int
        get() = pref.getInt(USER_ID, -1)
        set(userId) = pref.edit().putInt(USER_ID, userId).apply()

    /**
     * null removes the key, so getFavoriteCard reads null again.
     */
    fun saveFavoriteCard(card: String?) {
        pref.edit().putString(FAVORITE_TOKEN_CARD, card).apply()
    }

    /**
     * The null default lets callers tell "never saved or removed" apart from a stored empty
     * string.
     */
    fun getFavoriteCard(): String? {
        return pref.getString(FAVORITE_TOKEN_CARD, null)
    }

    /**
     * With nothing saved, this returns LOCALE_SYS, which is "System".
     */
    var language: String
        get() = pref.getString(LANGUAGE, LOCALE_SYS)!!
        set(language) = pref.edit().putString(LANGUAGE, language).apply()

    var isBioEnabled: Boolean
        get() = pref.getBoolean(BIOMETRIC, false)
        set(status) = pref.edit().putBoolean(BIOMETRIC, status).apply()

    /**
     * null removes the key, like saveFavoriteCard.
     */
    fun savePushMessage(message: String?) {
        pref.edit().putString(PUSH_MESSAGE, message).apply()
    }

    /**
     * Returns null when nothing is stored or savePushMessage(null) has removed the key.
     */
    fun getPushMessage(): String? {
        return pref.getString(PUSH_MESSAGE, null)
    }

    /**
     * Returns 0 until a value is written.
     */
    var test: Int
        get() = pref.getInt(TEST, 0)
        set(count) = pref.edit().putInt(TEST, count).apply()
}
