/*
 * Lets the user edit either their display name or their password on one screen. The activity reads
 * the edit type and starting text from its intent, then shows EditScreen, which keeps the typed
 * text and per-field errors in Compose state. On its first composition, EditScreen hands the
 * activity three setters for those errors. Tapping save passes the three field values to save(),
 * which checks them, sends any messages back through the setters, and on success stores the name
 * or announces the password change before closing.
 */
package com.team.visuall2

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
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

class EditProfileActivity : ComponentActivity() {

    /**
     * Intent extra keys; the edit type extra chooses the flow, and the initial value fills the
     * primary field.
     */
    companion object {
        const val EXTRA_EDIT_TYPE = "edit_type"
        const val EXTRA_INITIAL_VALUE = "initial_value"
    }

    // The screen's error setters, handed over on its first composition.
    private var setPrimaryError: (String?) -> Unit = {}
    private var setCurrentError: (String?) -> Unit = {}
    private var setConfirmError: (String?) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing edit type falls back to the name flow, and a missing initial value becomes an
        // empty field. Any type other than "name" takes the password branch in save().
        val editType = intent.getStringExtra(EXTRA_EDIT_TYPE) ?: "name"
        val initialValue = intent.getStringExtra(EXTRA_INITIAL_VALUE).orEmpty()
        setContent {
            EditScreen(
                editType = editType,
                initialPrimary = initialValue,
                onBack = { finish() },
                onSave = { primary, current, confirm -> save(editType, primary, current, confirm) },
                bindErrorSetters = { primaryError, currentError, confirmError ->
                    setPrimaryError = primaryError
                    setCurrentError = currentError
                    setConfirmError = confirmError
                }
            )
        }
    }

    /**
     * Runs on the UI thread from the save button. It reports failures only through the bound
     * setters, so EditScreen must have composed once before this is called.
     */
    private fun save(editType: String, primary: String, current: String, confirm: String) {
        if (editType == "name") {
            // isBlank rejects input that is only spaces, and the stored name is trimmed, so " a b
            // " is saved as "a b".
            if (primary.isBlank()) return setPrimaryError("Enter your name")
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            getSharedPreferences(SignIn.PREFS, MODE_PRIVATE).edit().putString("nameLoggedIn", primary.trim()).apply()
            Toast.makeText(this, "Name saved", Toast.LENGTH_SHORT).show()
        } else {
            val errors = passwordErrors(current, primary, confirm)
            // All three setters run on every attempt, so a field that has since become valid loses
            // its old message.
            setCurrentError(errors[0])
            setPrimaryError(errors[1])
            setConfirmError(errors[2])
            if (errors.any { it != null }) return
            // No sign-in service exists in this app: the stand-in accepts a change that passes the
            // checks, and says so.
            Toast.makeText(this, "Password changed", Toast.LENGTH_SHORT).show()
        }
        // Reached only when the checks pass, because each failure path returns first.
        finish()
    }
}

/** The errors of the current, new and confirm fields of a password change; null where it passes. */
internal fun passwordErrors(current: String, new: String, confirm: String): List<String?> = listOf(
    if (current.isEmpty()) "Enter your current password" else null,
    if (new.isEmpty()) "Enter a new password" else null,
    when {
        // An empty confirm field is reported before a mismatch. For example, new "abc" with
        // confirm "" gives "Confirm your new password", while confirm "abd" gives "Passwords don't
        // match". Only emptiness is checked, so a single space passes.
        confirm.isEmpty() -> "Confirm your new password"
        confirm != new -> "Passwords don't match"
        else -> null
    }
)

/**
 * Read once, when this file's top-level values are first initialised.
 */
private val Brand = AppTheme.brand
private val FieldBg = AppTheme.fieldBg

/**
 * Draws the edit form. The edit type decides which fields appear, and every field edit stays local
 * until save is tapped.
 */
@Composable
fun EditScreen(
    editType: String,
    initialPrimary: String,
    onBack: () -> Unit,
    onSave: (primary: String, current: String, confirm: String) -> Unit,
    bindErrorSetters: (
        setPrimaryError: (String?) -> Unit,
        setCurrentError: (String?) -> Unit,
        setConfirmError: (String?) -> Unit
    ) -> Unit
) {
    // remember keeps the typed text across recompositions, and initialPrimary is used only on the
    // first composition.
    var primary by remember { mutableStateOf(initialPrimary) }
    var currentValue by remember { mutableStateOf("") }
    var confirmValue by remember { mutableStateOf("") }

    var primaryError by remember { mutableStateOf<String?>(null) }
    var currentError by remember { mutableStateOf<String?>(null) }
    var confirmError by remember { mutableStateOf<String?>(null) }

    // Host binds our error state to its own
    remember {
        // Inside remember, this runs only on the first composition, so the host binds the setters
        // once. The lambdas write Compose state, so a call from save() recomposes the screen and
        // shows the message under the field.
        bindErrorSetters(
            { e -> primaryError = e },
            { e -> currentError = e },
            { e -> confirmError = e }
        )
        // The remembered value is unused; only the binding side effect matters.
        0
    }

    // Any type other than "name" gets the password texts and a masked primary field.
    val (title, subtitle, primaryHint, primaryType, primaryIsPassword) = when (editType) {
        "name" -> Quintuple(
            stringResource(R.string.edit_name_title),
            stringResource(R.string.edit_name_subtitle),
            stringResource(R.string.edit_name_hint),
            KeyboardType.Text,
            false
        )

        else -> Quintuple(
            stringResource(R.string.edit_password_title),
            stringResource(R.string.edit_password_subtitle),
            stringResource(R.string.edit_password_new_hint),
            KeyboardType.Password,
            true
        )
    }

    AppScaffold {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // clickable comes before padding and size, so the tap area includes the 12dp gap
                // beside the icon.
                Icon(
                    imageVector = PhosphorIcons.Regular.CaretLeft,
                    contentDescription = "Back",
                    modifier = Modifier
                        .clickable(onClick = onBack)
                        .padding(end = 12.dp)
                        .size(24.dp),
                    tint = Brand
                )
                Text(
                    text = title, color = Brand, fontSize = 28.sp, fontWeight = FontWeight.Bold
                )
            }
            Text(text = subtitle, color = AppTheme.textSecondary, fontSize = 14.sp)

            Spacer(Modifier.height(24.dp))

            // Current password (only for password flow)
            if (editType == "password") {
                // Typing clears this field's error at once, before the next save attempt.
                EditField(
                    value = currentValue,
                    onValueChange = {
                        currentValue = it
                        currentError = null
                    },
                    hint = stringResource(R.string.edit_password_current_hint),
                    error = currentError,
                    keyboardType = KeyboardType.Password,
                    isPassword = true
                )
                Spacer(Modifier.height(16.dp))
            }

            // Primary field (name or new password)
            EditField(
                value = primary,
                onValueChange = {
                    primary = it
                    primaryError = null
                },
                hint = primaryHint,
                error = primaryError,
                keyboardType = primaryType,
                isPassword = primaryIsPassword
            )

            // Confirm password (only for password flow)
            if (editType == "password") {
                Spacer(Modifier.height(16.dp))
                EditField(
                    value = confirmValue,
                    onValueChange = {
                        confirmValue = it
                        confirmError = null
                    },
                    hint = stringResource(R.string.edit_password_confirm_hint),
                    error = confirmError,
                    keyboardType = KeyboardType.Password,
                    isPassword = true
                )
            }

            Spacer(Modifier.height(32.dp))

            // Acts as the save button. The 999dp radius fully rounds the ends, and clickable comes
            // before padding, so the whole padded area responds to taps.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brand, RoundedCornerShape(999.dp))
                    .clickable {
                        // The current-password field fills the current argument. In the name
                        // flow, current and confirm were never shown, so both arrive as "".
                        onSave(primary, currentValue, confirmValue)
                    }
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    stringResource(R.string.action_save),
                    color = Color(0xFFFAFAFA),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

@Composable
private fun EditField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    error: String?,
    keyboardType: KeyboardType,
    isPassword: Boolean
) {
    // Shows the error as supporting text and switches the field to its error styling whenever
    // error is non-null. Password fields are masked, and every field stays on one line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(hint) },
        supportingText = { if (error != null) Text(error) },
        isError = error != null,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = FieldBg,
            unfocusedContainerColor = FieldBg,
            focusedBorderColor = Brand,
            focusedLabelColor = Brand
        )
    )
}
