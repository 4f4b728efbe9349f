/*
 * Runs a chat that edits one filter profile and saves it as a preset. `current` holds the working
 * profile, and the assistant's replies replace it. `preview` is rebuilt from `current` and `name`
 * on every recomposition, and the spectrum strip, the correction label and `save` all use it.
 * `send` and `save` run asynchronous repository calls whose callbacks write back into the
 * remembered state. `busy` turns off both buttons while a call is pending.
 */
package com.team.visuall2.filter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.team.visuall2.api.FilterChatRepository
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme

/**
 * A chat with the filter assistant: each reply may change the filter, previewed as a spectrum
 * strip; the result is saved as a new preset, or over [editPreset] when one was opened.
 */
@Composable
fun AiFilterStudioScreen(onBack: () -> Unit, editPreset: FilterPreset?) {
    val context = LocalContext.current
    // The whole conversation is sent on every turn, so this list is the model's only memory of
    // earlier messages.
    val messages = remember { mutableStateListOf<FilterChatRepository.ChatMessage>() }
    // This starts from the opened preset's profile, or from a manual default stamped with the
    // current time. It is remembered without a key, so a different `editPreset` in a later
    // composition would not reset it.
    var current by remember {
        mutableStateOf(editPreset?.toProfile(true) ?: FilterProfile.manualDefault(System.currentTimeMillis()))
    }
    // When editing, the stored name is pre-filled so that saving keeps it unless the user changes
    // it.
    var name by remember { mutableStateOf(editPreset?.name ?: "AI filter") }
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // An empty id marks a preset that has not been stored yet, and `create` is used for it. An
    // edited preset keeps its id so that `update` can find the stored copy.
    val preview = FilterPreset.fromProfile(current, name, id = editPreset?.id ?: "")

    // The button only enables this when `input` is not blank. The message is added before the
    // request goes out, so the history passed below already contains it.
    fun send() {
        messages.add(FilterChatRepository.ChatMessage("user", input.trim()))
        input = ""
        busy = true
        error = null
        FilterChatRepository.chat(context, messages.toList(), current, object : FilterChatRepository.ChatCallback {
            override fun onReply(response: FilterChatRepository.ChatResponse) {
                busy = false
                // The reply's profile replaces the working filter wholesale, so it must carry
                // every setting and not only the ones that changed.
                messages.add(FilterChatRepository.ChatMessage("assistant", response.reply))
                current = response.profile
            }

            // On failure the user's message stays in the list, and the next send includes it
            // again.
            override fun onError(message: String) {
                busy = false
                error = message
            }
        })
    }

    // On success the screen toasts the saved name and leaves through `onBack`. On failure it stays
    // open with the error shown, and the draft is kept.
    fun save() {
        busy = true
        error = null
        val saved = object : FilterPresetRepository.PresetCallback {
            override fun onResult(preset: FilterPreset) {
                busy = false
                toast(context, "Saved \"${preset.name}\"")
                onBack()
            }

            override fun onError(message: String) {
                busy = false
                error = message
            }
        }
        if (editPreset != null) FilterPresetRepository.update(context, preview, saved)
        else FilterPresetRepository.create(context, preview, saved)
    }

    AppScaffold {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Header(if (editPreset != null) "Edit with AI" else "Build with AI", onBack)
            SpectrumStrip(preview, enabled = true, corner = 10.dp, modifier = Modifier.fillMaxWidth().height(48.dp))
            Text(preview.correctionLabel, color = AppTheme.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
            Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This hint shows only until the first message is added.
                if (messages.isEmpty()) {
                    Text(
                        "Describe the filter you want, e.g. \"make it stronger for red-green\" or \"less saturated blues\".",
                        color = AppTheme.textSecondary,
                        fontSize = 14.sp,
                    )
                }
                // Messages whose role is "user" sit on the right on the brand colour. Every other
                // role sits on the left on the card colour.
                messages.forEach { m ->
                    val mine = m.role == "user"
                    Text(
                        m.text,
                        color = if (mine) Color.White else AppTheme.textPrimary,
                        fontSize = 14.sp,
                        modifier = Modifier.align(if (mine) Alignment.End else Alignment.Start).widthIn(max = 300.dp)
                            .background(if (mine) Brand else AppTheme.cardBg, RoundedCornerShape(12.dp)).padding(10.dp),
                    )
                }
                // `busy` is shared by sending and saving, so the ellipsis also appears while a
                // save is pending.
                if (busy) Text("…", color = AppTheme.textSecondary, fontSize = 14.sp)
                error?.let { Text(it, color = AppTheme.Danger, fontSize = 13.sp) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text("Message") },
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = ::send,
                    enabled = !busy && input.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand),
                ) { Text("Send", color = Color.White) }
            }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Preset name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = ::save,
                enabled = !busy && name.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Brand),
            ) { Text("Save filter", color = Color.White) }
        }
    }
}
