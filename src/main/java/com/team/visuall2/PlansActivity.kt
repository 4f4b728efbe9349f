package com.team.visuall2

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class PlansActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            // The back action finishes without setting a result, so the caller sees
            // RESULT_CANCELED.
            PlansScreen(
                { finish() },
                ::selectPlan
            )
        }
    }

    private fun selectPlan(planType: String, planName: String, planPrice: String) {
        val sharedPrefs = getSharedPreferences("VisuAllPrefs", MODE_PRIVATE)
        sharedPrefs.edit().apply {
            putString("selected_plan_type", planType)
            putString("selected_plan_name", planName)
            putString("selected_plan_price", planPrice)
            // apply() commits asynchronously, so the calling screen may read the prefs before they
            // are written.
            apply()
        }

        // Mostrar mensaje de confirmación
        Toast.makeText(this, getString(R.string.plan_selected_toast, planName, planPrice), Toast.LENGTH_SHORT).show()

        // Procesar según el tipo de plan
        when (planType) {
            "solo" -> {
                Toast.makeText(this, getString(R.string.plan_redirect_payment), Toast.LENGTH_SHORT).show()
            }
            "family" -> {
                Toast.makeText(this, getString(R.string.plan_redirect_payment), Toast.LENGTH_SHORT).show()
            }
            "solo_trial" -> {
                // Any other plan type gets no second toast but is still saved and returned.
                Toast.makeText(this, getString(R.string.plan_trial_started), Toast.LENGTH_LONG).show()
            }
        }

        // Volver al activity anterior con resultado
        val intent = Intent().apply {
            putExtra("plan_selected", true)
            putExtra("plan_type", planType)
        }
        // The result must be set before finish() so the caller receives RESULT_OK with the plan
        // type.
        setResult(RESULT_OK, intent)
        finish()
    }
}
