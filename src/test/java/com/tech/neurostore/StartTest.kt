/*
 * Checks that a fresh install moves from the splash to onboarding and stores IsFirstStart as
 * false.
 */
package com.tech.neurostore

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun freshInstallPassesSplashToOnboarding() {
        start()
        await { destination == R.id.appOnboardingFragment }
        assertEquals(false, context.getSharedPreferences("AppPreferences", 0).getBoolean("IsFirstStart", true))
    }
}
