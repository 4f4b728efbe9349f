package com.team.visuall2

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

class LoginActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            var email by remember { mutableStateOf("") }
            var password by remember { mutableStateOf("") }
            var emailError by remember { mutableStateOf<String?>(null) }
            var passwordError by remember { mutableStateOf<String?>(null) }
            AuthScreen(
                title = stringResource(R.string.action_login),
                subtitle = "Welcome back. Sign in with your email and password.",
                fields = listOf(
                    AuthField("Email", email, emailError, { email = it; emailError = null }, KeyboardType.Email),
                    AuthField("Password", password, passwordError, { password = it; passwordError = null }, KeyboardType.Password, true),
                ),
                action = stringResource(R.string.action_login),
                onBack = { finish() },
                onSubmit = {
                    emailError = SignIn.emailError(email)
                    passwordError = if (password.isEmpty()) "Enter your password" else null
                    if (emailError == null && passwordError == null) {
                        SignIn.signIn(this, email.trim())
                        openHome()
                    }
                },
            )
        }
    }

    private fun openHome() {
        startActivity(Intent(this, HomeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }
}
