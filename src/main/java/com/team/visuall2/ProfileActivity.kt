/*
 * Shows the signed-in user's profile and account actions. The activity keeps the name, avatar
 * path, upload flag and chosen plan in Compose state, loaded from the sign-in shared preferences.
 * It passes plain values and callbacks into the stateless ProfileScreen tree. The name and plan
 * are reloaded on every resume, while the avatar path is read once in onCreate and then replaced
 * only by keepPhoto after an image is picked. Button actions open EditProfileActivity, call the
 * repositories with toast callbacks, or sign out and restart at the welcome screen.
 */
package com.team.visuall2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.adamglin.phosphoricons.regular.CaretRight
import com.bumptech.glide.Glide
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourScaffold
import com.team.visuall2.util.tourTarget
import java.io.File
import java.util.Locale

class ProfileActivity : ComponentActivity() {

    /**
     * Lazy so that getSharedPreferences runs only once the activity has a context, which happens
     * at its first use in onCreate.
     */
    private val prefs by lazy { getSharedPreferences(SignIn.PREFS, MODE_PRIVATE) }
    /**
     * Because setContent reads these state holders' values, every write to them recomposes the
     * screen with the new values.
     */
    private val name = mutableStateOf("")
    private val avatarUrl = mutableStateOf<String?>(null)
    /**
     * True while keepPhoto copies an image; while it is true, both avatar click targets are
     * disabled and the badge shows an ellipsis.
     */
    private val avatarUploading = mutableStateOf(false)
    // The plan chosen in PlansActivity (name to price); null hides the subscription card.
    private val plan = mutableStateOf<Pair<String, String>?>(null)

    /**
     * Registered as a field because result launchers must be registered before the activity is
     * started. A null uri, as when the picker is cancelled, is ignored.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) keepPhoto(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Read once and held as a plain value rather than state, so the email shown does not
        // change while this activity lives; a missing key becomes "".
        val email = prefs.getString("emailLoggedIn", null).orEmpty()
        avatarUrl.value = prefs.getString("avatarUrl", null)
        setContent {
            TourScaffold(PageTours.KEY_PROFILE, PageTours.PROFILE) {
                ProfileScreen(
                    name = name.value,
                    email = email,
                    avatarUrl = avatarUrl.value,
                    avatarUploading = avatarUploading.value,
                    subscriptionVisible = plan.value != null,
                    subscriptionTitle = plan.value?.first.orEmpty(),
                    subscriptionDesc = plan.value?.second.orEmpty(),
                    onBack = { finish() },
                    onChangePhoto = { pickPhoto.launch("image/*") },
                    onEditName = { edit("name", name.value) },
                    onForgotPassword = { edit("password", "") },
                    onEyeTestHistory = { startActivity(Intent(this, EyeTestHistoryActivity::class.java)) },
                    onResetScreenCheck = { UserDataRepository.resetCalibration(this, userDataDone("Screen check reset")) },
                    onDeleteEyeTestData = { UserDataRepository.deleteEyeTestData(this, userDataDone("Eye test data deleted")) },
                    onDeleteFiltersData = {
                        FilterPresetRepository.deleteAll(this, object : FilterPresetRepository.WriteCallback {
                            override fun onSaved() = toast("Saved filters deleted")
                            override fun onError(message: String) = toast(message)
                        })
                    },
                    onLogout = ::logOut
                )
            }
        }
    }

    // The name and the plan are read again whenever the profile shows, so an edit made in
    // EditProfileActivity shows on return.
    override fun onResume() {
        super.onResume()
        name.value = prefs.getString("nameLoggedIn", null).orEmpty()
        val planName = prefs.getString("selected_plan_name", null)
        // The card appears only when a plan name is stored; a missing price becomes "", so a name
        // "Pro" with no price yields ("Pro", "") and a card with an empty description.
        plan.value = planName?.let { it to prefs.getString("selected_plan_price", null).orEmpty() }
    }

    /**
     * Both account rows open the same EditProfileActivity, and editType tells it which field to
     * edit.
     */
    private fun edit(editType: String, initialValue: String) {
        startActivity(Intent(this, EditProfileActivity::class.java)
            .putExtra(EditProfileActivity.EXTRA_EDIT_TYPE, editType)
            .putExtra(EditProfileActivity.EXTRA_INITIAL_VALUE, initialValue))
    }

    // The picked image is copied into the app's storage off the main thread; each copy gets a new
    // file name, so Glide never shows an older photo from its cache.
    private fun keepPhoto(uri: Uri) {
        // Set on the main thread before the copy starts, so the avatar cannot be tapped again
        // mid-copy; the current path is captured now so it can be removed once the new copy is
        // stored.
        avatarUploading.value = true
        val previous = avatarUrl.value
        Thread {
            val kept = runCatching {
                val file = File(filesDir, "avatar-${System.currentTimeMillis()}.jpg")
                // If the resolver returns no stream, the !! throws inside runCatching and the
                // failure toast is shown; both streams are closed by use whether or not the copy
                // succeeds.
                contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                file.absolutePath
            }
            // Preferences and Compose state are only updated back on the main thread, after the
            // copy has finished or failed.
            runOnUiThread {
                avatarUploading.value = false
                kept.onSuccess { path ->
                    prefs.edit().putString("avatarUrl", path).apply()
                    avatarUrl.value = path
                    // The older file is deleted only after the new path has been saved and shown,
                    // so the avatar never points at a deleted file.
                    previous?.let { File(it).delete() }
                }.onFailure { toast("Couldn't use that photo") }
            }
        }.start()
    }

    /**
     * Shared by the two UserDataRepository actions: success shows the given message and an error
     * shows the repository's message.
     */
    private fun userDataDone(done: String) = object : UserDataRepository.WriteCallback {
        override fun onSaved() = toast(done)
        override fun onError(message: String) = toast(message)
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private fun logOut() {
        SignIn.signOut(this)
        startActivity(Intent(this, WelcomeActivity::class.java).apply {
            // Clearing the task with a new one removes this screen and everything under it, so
            // Back from the welcome screen cannot return to the profile.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }
}

/**
 * Read once when the file's top-level values are first initialised and shared by all the
 * composables below.
 */
private val Brand = AppTheme.brand
private val CardBg = AppTheme.cardBg

@Composable
private fun ProfileScreen(
    name: String,
    email: String,
    avatarUrl: String?,
    avatarUploading: Boolean,
    subscriptionVisible: Boolean,
    subscriptionTitle: String,
    subscriptionDesc: String,
    onBack: () -> Unit,
    onChangePhoto: () -> Unit,
    onEditName: () -> Unit,
    onForgotPassword: () -> Unit,
    onEyeTestHistory: () -> Unit,
    onResetScreenCheck: () -> Unit,
    onDeleteEyeTestData: () -> Unit,
    onDeleteFiltersData: () -> Unit,
    onLogout: () -> Unit
) {
    AppScaffold {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The clip comes before clickable so the touch ripple is a circle, not a square.
                Icon(imageVector = PhosphorIcons.Regular.CaretLeft, contentDescription = stringResource(R.string.cd_back), modifier = Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onBack), tint = Color(0xFF1A1A1A))
            }
            Spacer(Modifier.height(16.dp))
            ProfileHeader(name = name, email = email, avatarUrl = avatarUrl, uploading = avatarUploading, onChangePhoto = onChangePhoto)

            if (subscriptionVisible) {
                Spacer(Modifier.height(24.dp))
                SubscriptionCard(title = subscriptionTitle, desc = subscriptionDesc)
            }

            Spacer(Modifier.height(24.dp))
            SectionLabel(stringResource(R.string.label_account_section))
            Spacer(Modifier.height(8.dp))
            // tourTarget marks the account group so the profile tour can point at it.
            SettingsGroup(modifier = Modifier.tourTarget(PageTours.TARGET_PROFILE_ACCOUNT)) {
                SettingsRow(stringResource(R.string.action_edit_name), onEditName)
                SettingsDivider()
                SettingsRow(stringResource(R.string.action_forgot_password), onForgotPassword)
            }

            Spacer(Modifier.height(24.dp))
            SectionLabel(stringResource(R.string.label_records_section))
            Spacer(Modifier.height(8.dp))
            SettingsGroup {
                SettingsRow(stringResource(R.string.action_eye_test_history), onEyeTestHistory)
            }

            Spacer(Modifier.height(24.dp))
            SectionLabel(stringResource(R.string.label_data_section))
            Spacer(Modifier.height(8.dp))
            SettingsGroup {
                SettingsRow(stringResource(R.string.action_reset_screen_check), onResetScreenCheck)
                SettingsDivider()
                SettingsRow(stringResource(R.string.action_delete_eye_test), onDeleteEyeTestData)
                SettingsDivider()
                SettingsRow(stringResource(R.string.action_delete_filters), onDeleteFiltersData)
            }

            Spacer(Modifier.height(32.dp))
            Column(
                modifier = Modifier.fillMaxWidth().background(AppTheme.Danger, RoundedCornerShape(999.dp)).clickable(onClick = onLogout).padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.action_logout), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun ProfileHeader(name: String, email: String, avatarUrl: String?, uploading: Boolean, onChangePhoto: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // BottomEnd alignment puts the second box, the badge, over the avatar's lower-right
        // corner.
        Box(contentAlignment = Alignment.BottomEnd) {
            Box(
                modifier = Modifier.size(88.dp).tourTarget(PageTours.TARGET_PROFILE_AVATAR).clip(CircleShape).background(Brand).clickable(enabled = !uploading, onClick = onChangePhoto),
                contentAlignment = Alignment.Center
            ) {
                if (!avatarUrl.isNullOrBlank()) {
                    // The ImageView is created once by factory; update runs again whenever
                    // avatarUrl changes, and Glide loads the stored file path with a circular
                    // crop.
                    AndroidView(factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP } }, modifier = Modifier.fillMaxSize(), update = { Glide.with(it).load(avatarUrl).circleCrop().into(it) })
                } else {
                    Text(initialsOf(name, email), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                }
            }
            // "+" badge
            Box(modifier = Modifier.size(28.dp).clip(CircleShape).background(Color.White).padding(2.dp).clip(CircleShape).background(Brand).clickable(enabled = !uploading, onClick = onChangePhoto), contentAlignment = Alignment.Center) {
                Text(if (uploading) "…" else "+", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(14.dp))
        // A blank name falls back to the profile title string, so the header never shows an empty
        // line.
        Text(name.ifBlank { stringResource(R.string.profile_title) }, color = AppTheme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(2.dp))
        Text(email, color = Color(0xFF888888), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

private fun initialsOf(name: String, email: String): String {
    val src = name.trim().ifBlank { email.trim() }
    if (src.isBlank()) return "?"
    val parts = src.split(" ").filter { it.isNotBlank() }
    // Splitting only on the space character means other whitespace such as tabs does not separate
    // words. parts.first() always has an element because src is not blank at this point.
    return (if (parts.size >= 2) "${parts.first().first()}${parts[1].first()}" else parts.first().take(2))
        .uppercase(Locale.ROOT)
}

@Composable
private fun SubscriptionCard(title: String, desc: String) {
    Column(
        modifier = Modifier.fillMaxWidth().background(CardBg, RoundedCornerShape(16.dp)).padding(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = Brand, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(desc, color = AppTheme.textSecondary, fontSize = 13.sp)
    }
}

@Composable
private fun SectionLabel(label: String) {
    // Locale.ROOT keeps the uppercasing the same on every device, avoiding locale rules such as
    // Turkish dotted i.
    Text(label.uppercase(Locale.ROOT), modifier = Modifier.padding(start = 4.dp), color = Color(0xFF999999), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun SettingsGroup(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clipping before the background and content keeps the rows' ripples inside the rounded
    // corners.
    Column(modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardBg)) { content() }
}

@Composable
private fun SettingsDivider() {
    // The 16 dp start inset matches SettingsRow's padding, so the divider lines up with the row
    // labels.
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = Color(0x14000000))
}

@Composable
private fun SettingsRow(label: String, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes the label take all spare width, pushing the caret to the right edge.
        Text(label, modifier = Modifier.weight(1f), color = AppTheme.textPrimary, fontSize = 16.sp)
        Icon(imageVector = PhosphorIcons.Regular.CaretRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFBBBBBB))
    }
}
