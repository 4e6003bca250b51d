package com.tech.neurostore.utils.biometric

import androidx.biometric.BiometricPrompt
import androidx.biometric.auth.AuthPromptHost
import androidx.biometric.auth.Class2BiometricAuthPrompt
import androidx.biometric.auth.authenticate as ktxAuthenticate

/**
 * Shows the prompt and suspends until it ends. Returns the result on success; throws
 * AuthPromptErrorException on an error (including the negative button) and
 * AuthPromptFailureException on a rejected attempt. Hands over to biometric-ktx.
 */
suspend fun Class2BiometricAuthPrompt.authenticate(host: AuthPromptHost): BiometricPrompt.AuthenticationResult =
    ktxAuthenticate(host)
