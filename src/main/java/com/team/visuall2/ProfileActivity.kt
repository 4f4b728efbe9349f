package com.team.visuall2

import android.widget.ImageView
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
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.tourTarget
import java.util.Locale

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
                Icon(imageVector = PhosphorIcons.Regular.CaretLeft, contentDescription = stringResource(R.string.cd_back), modifier = Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onBack), tint = Color(0xFF1A1A1A))
            }
            Spacer(Modifier.height(16.dp))
            ProfileHeader(name = name, email = email, avatarUrl = avatarUrl, uploading = avatarUploading, onChangePhoto = onChangePhoto)

            // The spacer sits inside the condition so a hidden card leaves no extra gap.
            if (subscriptionVisible) {
                Spacer(Modifier.height(24.dp))
                SubscriptionCard(title = subscriptionTitle, desc = subscriptionDesc)
            }

            Spacer(Modifier.height(24.dp))
            SectionLabel(stringResource(R.string.label_account_section))
            Spacer(Modifier.height(8.dp))
            SettingsGroup(modifier = Modifier.tourTarget("profile_account")) {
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
            // A 999.dp corner radius is larger than half the button height, so the shape is always
            // a full pill.
            Column(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFB00020), RoundedCornerShape(999.dp)).clickable(onClick = onLogout).padding(18.dp),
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
        Box(contentAlignment = Alignment.BottomEnd) {
            // clip comes before background and clickable so both the fill and the ripple stay
            // inside the circle. Taps are ignored while an upload is in progress.
            Box(
                modifier = Modifier.size(88.dp).tourTarget("profile_avatar").clip(CircleShape).background(Brand).clickable(enabled = !uploading, onClick = onChangePhoto),
                contentAlignment = Alignment.Center
            ) {
                if (!avatarUrl.isNullOrBlank()) {
                    // The factory builds the ImageView once. update runs again on recomposition,
                    // so a changed avatarUrl is loaded into the same view.
                    AndroidView(factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP } }, modifier = Modifier.fillMaxSize(), update = { Glide.with(it).load(avatarUrl).circleCrop().into(it) })
                } else {
                    Text(initialsOf(name, email), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                }
            }
            // "+" badge
            Box(modifier = Modifier.size(28.dp).clip(CircleShape).background(Color.White).padding(2.dp).clip(CircleShape).background(Brand).clickable(enabled = !uploading, onClick = onChangePhoto), contentAlignment = Alignment.Center) {
                // The badge shows an ellipsis while uploading, matching the disabled click on both
                // the badge and the avatar.
                Text(if (uploading) "…" else "+", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(14.dp))
        // A blank name falls back to the profile title string instead of leaving an empty line.
        Text(name.ifBlank { stringResource(R.string.profile_title) }, color = Color(0xFF1A1A1A), fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(2.dp))
        Text(email, color = Color(0xFF888888), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

private fun initialsOf(name: String, email: String): String {
    val src = name.trim().ifBlank { email.trim() }
    // After this check src is non-blank, so parts has at least one element and parts.first() is
    // safe.
    if (src.isBlank()) return "?"
    // Splitting on single spaces leaves empty pieces for repeated spaces, and the filter drops
    // them.
    val parts = src.split(" ").filter { it.isNotBlank() }
    // Locale.ROOT keeps the result the same on every device locale, for example with Turkish
    // dotted and dotless i.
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
        Text(desc, color = Color(0xFF666666), fontSize = 13.sp)
    }
}

@Composable
private fun SectionLabel(label: String) {
    // Locale.ROOT makes uppercasing the same regardless of the device language.
    Text(label.uppercase(Locale.ROOT), modifier = Modifier.padding(start = 4.dp), color = Color(0xFF999999), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun SettingsGroup(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clipping before the background keeps each row's ripple inside the rounded corners.
    Column(modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardBg)) { content() }
}

@Composable
private fun SettingsDivider() {
    // The 16.dp start inset lines the divider up with the row text padding. 0x14 alpha is about 8%
    // black.
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = Color(0x14000000))
}

@Composable
private fun SettingsRow(label: String, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = Color(0xFF1A1A1A), fontSize = 16.sp)
        // The icon is decorative, so the row label alone is what accessibility services announce.
        Icon(imageVector = PhosphorIcons.Regular.CaretRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFBBBBBB))
    }
}
