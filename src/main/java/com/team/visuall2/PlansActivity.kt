/*
 * Shows three subscription plans as cards and records the one the user taps. PlansActivity hosts
 * PlansScreen, passing finish as the back action and selectPlan as the selection callback. Each
 * PlanCard click calls onSelect with a fixed type id plus the localized name and price. selectPlan
 * saves those strings to shared preferences, shows toasts and returns RESULT_OK to the caller. The
 * ids "solo_trial", "solo" and "family" must match between PlansScreen and the when in selectPlan.
 */
package com.team.visuall2

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme

class PlansActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose content is laid out edge to edge from its first
        // frame.
        enableEdgeToEdge()

        setContent {
            // Arguments are positional: the first lambda is onBack and the method reference is
            // onSelect, whose three-String signature it matches.
            PlansScreen(
                { finish() },
                ::selectPlan
            )
        }
    }

    /**
     * Saves the choice, confirms it with toasts, then ends this screen with a result for the
     * caller.
     */
    private fun selectPlan(planType: String, planName: String, planPrice: String) {
        val sharedPrefs = getSharedPreferences("VisuAllPrefs", MODE_PRIVATE)
        // Inside this scope the no-argument apply() resolves to the editor's own apply, which
        // updates the in-memory preferences at once and writes to disk in the background.
        sharedPrefs.edit().apply {
            putString("selected_plan_type", planType)
            putString("selected_plan_name", planName)
            putString("selected_plan_price", planPrice)
            apply()
        }

        // Mostrar mensaje de confirmación
        Toast.makeText(this, getString(R.string.plan_selected_toast, planName, planPrice), Toast.LENGTH_SHORT).show()

        // Procesar según el tipo de plan
        when (planType) {
            "solo" -> {
                // Both solo and family show the same message; the when has no else, so any other
                // type gets only the first toast.
                Toast.makeText(this, getString(R.string.plan_redirect_payment), Toast.LENGTH_SHORT).show()
            }
            "family" -> {
                Toast.makeText(this, getString(R.string.plan_redirect_payment), Toast.LENGTH_SHORT).show()
            }
            "solo_trial" -> {
                // The trial message uses the longer toast duration.
                Toast.makeText(this, getString(R.string.plan_trial_started), Toast.LENGTH_LONG).show()
            }
        }

        // Volver al activity anterior con resultado
        val intent = Intent().apply {
            // Only the flag and type go back to the caller; name and price are available only from
            // the saved preferences.
            putExtra("plan_selected", true)
            putExtra("plan_type", planType)
        }
        setResult(RESULT_OK, intent)
        // setResult must run before finish for the caller to receive the result.
        finish()
    }
}

/**
 * Read once, when this file's top-level values are initialized.
 */
private val Brand = AppTheme.brand

@Composable
fun PlansScreen(onBack: () -> Unit, onSelect: (id: String, name: String, price: String) -> Unit) {
    AppScaffold {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The order clickable, padding, size makes the tap area the 24dp icon plus the
                // 12dp end padding, 36dp wide in all.
                Icon(PhosphorIcons.Regular.CaretLeft, contentDescription = "Back",
                    modifier = Modifier.clickable(onClick = onBack).padding(end = 12.dp).size(24.dp),
                    tint = Brand)
                Text(stringResource(R.string.plans_title), fontSize = 28.sp, color = Brand, fontWeight = FontWeight.Bold)
            }
            Text(stringResource(R.string.plans_subtitle), fontSize = 14.sp, color = AppTheme.textSecondary)
            Spacer(Modifier.height(24.dp))
            // Strings are resolved during composition because stringResource cannot be called
            // inside the onClick lambdas; the lambdas capture the resolved text.
            val soloTrialName = stringResource(R.string.plan_solo_trial_name)
            val soloTrialPrice = stringResource(R.string.plan_solo_trial_price)
            val soloName = stringResource(R.string.plan_solo_name)
            val soloPrice = stringResource(R.string.plan_solo_price)
            val familyName = stringResource(R.string.plan_family_name)
            val familyPrice = stringResource(R.string.plan_family_price)
            // Only the trial card is drawn highlighted.
            PlanCard(soloTrialName, soloTrialPrice, stringResource(R.string.plan_solo_trial_blurb), highlight = true,
                onClick = { onSelect("solo_trial", soloTrialName, soloTrialPrice) })
            Spacer(Modifier.height(16.dp))
            PlanCard(soloName, soloPrice, stringResource(R.string.plan_solo_blurb), highlight = false,
                onClick = { onSelect("solo", soloName, soloPrice) })
            Spacer(Modifier.height(16.dp))
            PlanCard(familyName, familyPrice, stringResource(R.string.plan_family_blurb), highlight = false,
                onClick = { onSelect("family", familyName, familyPrice) })
        }
    }
}

@Composable
private fun PlanCard(title: String, price: String, desc: String, highlight: Boolean, onClick: () -> Unit) {
    // Despite its name, border is the card's background fill.
    val border = if (highlight) Brand else Color(0xFFF5F5F5)
    val titleColor = if (highlight) Color.White else Brand
    val priceColor = if (highlight) Color(0xFFFAFAFA) else Color(0xFF1A1A1A)
    val descColor = if (highlight) Color(0xFFE0E0E0) else Color(0xFF666666)
    Column(
        Modifier
            .fillMaxWidth()
            .background(border, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(20.dp)
    ) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = titleColor)
        Spacer(Modifier.height(4.dp))
        Text(price, fontSize = 16.sp, color = priceColor, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Text(desc, fontSize = 13.sp, color = descColor)
    }
}
