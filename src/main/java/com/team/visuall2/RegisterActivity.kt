package com.team.visuall2

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

class RegisterActivity : ComponentActivity() {

    // After the plan choice (made or skipped) the new account lands on Home.
    private val choosePlan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        startActivity(Intent(this, HomeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            var name by remember { mutableStateOf("") }
            var email by remember { mutableStateOf("") }
            var password by remember { mutableStateOf("") }
            var confirm by remember { mutableStateOf("") }
            var errors by remember { mutableStateOf(listOf<String?>(null, null, null, null)) }
            AuthScreen(
                title = stringResource(R.string.action_create_account),
                subtitle = "Create your account to keep your screen check, eye test and filters.",
                fields = listOf(
                    AuthField("Name", name, errors[0], { name = it; errors = errors.cleared(0) }),
                    AuthField("Email", email, errors[1], { email = it; errors = errors.cleared(1) }, KeyboardType.Email),
                    AuthField("Password", password, errors[2], { password = it; errors = errors.cleared(2) }, KeyboardType.Password, true),
                    AuthField("Confirm password", confirm, errors[3], { confirm = it; errors = errors.cleared(3) }, KeyboardType.Password, true),
                ),
                action = stringResource(R.string.action_create_account),
                onBack = { finish() },
                onSubmit = {
                    errors = listOf(
                        if (name.isBlank()) "Enter your name" else null,
                        SignIn.emailError(email),
                        if (password.isEmpty()) "Enter a password" else null,
                        when {
                            confirm.isEmpty() -> "Confirm your password"
                            confirm != password -> "Passwords don't match"
                            else -> null
                        },
                    )
                    if (errors.all { it == null }) {
                        SignIn.signIn(this, email.trim(), name.trim())
                        choosePlan.launch(Intent(this, PlansActivity::class.java))
                    }
                },
            )
        }
    }

    private fun List<String?>.cleared(i: Int) = mapIndexed { j, e -> if (j == i) null else e }
}
