package com.team.visuall2

import android.content.Context
import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme

/**
 * Sign-in stand-in: the app holds no sign-in service, so an account that passes the form's checks
 * is signed in on this device by the prefs that the rest of the app reads.
 */
object SignIn {
    const val PREFS = "VisuAllPrefs"

    fun signIn(context: Context, email: String, name: String? = null) {
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("isLoggedIn", true)
            .putString("emailLoggedIn", email)
        if (name != null) edit.putString("nameLoggedIn", name)
        edit.commit()
    }

    /** Log out: the sign-in prefs, the chosen plan and the photo are cleared. */
    fun signOut(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("isLoggedIn").remove("emailLoggedIn").remove("nameLoggedIn")
            .remove("selected_plan_type").remove("selected_plan_name").remove("selected_plan_price").remove("avatarUrl").commit()
    }

    /** Null when the address is well formed, else the field's error. */
    fun emailError(email: String): String? = when {
        email.isBlank() -> "Enter your email"
        !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> "Enter a valid email address"
        else -> null
    }
}

/** One labelled field of the sign-in forms, styled as the profile editor's fields. */
class AuthField(
    val label: String,
    val value: String,
    val error: String?,
    val onChange: (String) -> Unit,
    val keyboardType: KeyboardType = KeyboardType.Text,
    val isPassword: Boolean = false,
)

@Composable
fun AuthScreen(title: String, subtitle: String, fields: List<AuthField>, action: String, onBack: () -> Unit, onSubmit: () -> Unit) {
    val brand = AppTheme.brand
    AppScaffold {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(PhosphorIcons.Regular.CaretLeft, contentDescription = "Back",
                    modifier = Modifier.clickable(onClick = onBack).padding(end = 12.dp).size(24.dp), tint = brand)
                Text(title, color = brand, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
            Text(subtitle, color = AppTheme.textSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(24.dp))
            fields.forEach { f ->
                OutlinedTextField(
                    value = f.value,
                    onValueChange = f.onChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(f.label) },
                    supportingText = { if (f.error != null) Text(f.error) },
                    isError = f.error != null,
                    visualTransformation = if (f.isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = f.keyboardType),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = AppTheme.fieldBg,
                        unfocusedContainerColor = AppTheme.fieldBg,
                        focusedBorderColor = brand,
                        focusedLabelColor = brand,
                    ),
                )
                Spacer(Modifier.height(12.dp))
            }
            Spacer(Modifier.height(20.dp))
            Column(
                Modifier.fillMaxWidth().background(brand, RoundedCornerShape(999.dp)).clickable(onClick = onSubmit).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(action, color = Color(0xFFFAFAFA), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
