/*
 * Builds the settings screen as one vertically scrolling column. Its rows read app-wide stores
 * (AuthManager, EntitlementManager, ClusterClient, SessionActivityNotification, ConsentStore,
 * ClusterPoller) through collectAsState and write back through those stores' own calls.
 * SettingsTab keeps a set of remembered boolean flags. A row only flips a flag, and each dialog or
 * sheet after the column is composed while its flag is true and clears the flag on confirm or
 * dismiss. Sign-out and account deletion run as coroutines in the tab's scope. The friends, model,
 * server, cluster and node sections keep their own local state, and most rows share the
 * SettingsRow and SectionTitle layout.
 */
package com.ralvolor.agent.ui.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ralvolor.agent.R
import com.ralvolor.agent.auth.GoogleAuthClient
import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.core.AppFeatureFlags
import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ClusterInvite
import com.ralvolor.agent.data.ClusterPoller
import com.ralvolor.agent.data.ClusterStatus
import com.ralvolor.agent.data.ConsentStore
import com.ralvolor.agent.data.CustomServer
import com.ralvolor.agent.data.DeepLinkRouter
import com.ralvolor.agent.data.EntitlementManager
import com.ralvolor.agent.data.Friend
import com.ralvolor.agent.data.SessionActivityNotification
import com.ralvolor.agent.data.UserNode
import com.ralvolor.agent.ui.PrimaryButton
import com.ralvolor.agent.ui.SecondaryButton
import com.ralvolor.agent.ui.StatusDot
import com.ralvolor.agent.ui.browse.ArchiveSheet
import com.ralvolor.agent.ui.browse.DownloadsSheet
import com.ralvolor.agent.ui.chat.ScreenHeader
import com.ralvolor.agent.ui.chat.SheetTextField
import com.ralvolor.agent.ui.consent.AiDataSharingConsentSheet
import com.ralvolor.agent.ui.theme.IMakeColors
import com.ralvolor.agent.ui.voice.TtsSettingsSheet
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The settings tab of the chat shell: account, plan, model and prompt, voice, notifications,
 * privacy, custom servers, archive and downloads, sign-out and account deletion, version.
 */
@Composable
fun SettingsTab() {
    val context = LocalContext.current
    // Scope for the sign-out and delete coroutines. It belongs to this tab's composition, so
    // leaving the tab cancels whatever it is still running.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Each collected flow becomes state read below, so a change in any of these stores recomposes
    // the tab.
    val displayName by AuthManager.displayName.collectAsState()
    val email by AuthManager.email.collectAsState()
    val provider by AuthManager.provider.collectAsState()
    val isDeleting by AuthManager.isDeletingAccount.collectAsState()
    val entitlement by EntitlementManager.state.collectAsState()
    val model by ClusterClient.selectedModel.collectAsState()
    val systemPrompt by ClusterClient.systemPrompt.collectAsState()
    val liveActivity by SessionActivityNotification.isEnabled.collectAsState()
    val hasConsent by ConsentStore.hasConsent.collectAsState()

    // These flags drive the overlays composed after the main column. A row sets one to true, and
    // that overlay's own callbacks set it back to false.
    var editingName by remember { mutableStateOf(false) }
    var showTts by remember { mutableStateOf(false) }
    var showConsent by remember { mutableStateOf(false) }
    var confirmWithdraw by remember { mutableStateOf(false) }
    var showArchive by remember { mutableStateOf(false) }
    var showDownloads by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The notification shows only with the permission (API 33+), so turning it on asks for it;
    // a grant re-syncs at once.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) SessionActivityNotification.setEnabled(true)
    }
    // Remembered, so the package lookup runs once while the tab stays composed. runCatching plus
    // orEmpty turn a failed lookup or a null versionName into an empty string, and SettingsRow
    // then hides the empty value.
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }

    // The week's usage moves with every turn, so it is fetched again whenever the tab opens.
    LaunchedEffect(Unit) { EntitlementManager.refresh(AuthManager.clusterUserId) }

    // The outer column pads for the status bar. The inner column takes the remaining height
    // through weight(1f) and scrolls on its own, so the header stays fixed.
    Column(Modifier.fillMaxSize().background(IMakeColors.background).statusBarsPadding()) {
        ScreenHeader(stringResource(R.string.settings_title)) {}
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // ── Account ──
            SectionTitle(stringResource(R.string.settings_section_account))
            // The whole account card opens the name editor. clip comes before background and
            // clickable, so both the fill and the ripple follow the 12 dp corners.
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(IMakeColors.card)
                    .clickable { editingName = true }.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // A blank display name falls back to the default user label.
                    Text(
                        displayName.ifBlank { stringResource(R.string.settings_default_user) },
                        color = IMakeColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    )
                    if (email.isNotBlank()) Text(email, color = IMakeColors.textSecondary, fontSize = 13.sp)
                    // Lowercases the provider's enum name, then capitalises its first letter, so
                    // an all-caps name reads with one leading capital.
                    Text(provider.name.lowercase().replaceFirstChar { it.uppercase() }, color = IMakeColors.textTertiary, fontSize = 12.sp)
                }
                Icon(Icons.Filled.Edit, stringResource(R.string.settings_edit_name), tint = IMakeColors.textTertiary, modifier = Modifier.size(18.dp))
            }
            // Only the plan's first letter is raised; the rest is shown as stored.
            SettingsRow(
                Icons.Filled.WorkspacePremium, stringResource(R.string.settings_plan),
                value = entitlement.plan.replaceFirstChar { it.uppercase() },
            )
            // Unlimited plans show a fixed label. Other plans pass weekUsed and weekLimit as
            // arguments to the paywall_usage string.
            SettingsRow(
                Icons.Filled.Info, stringResource(R.string.settings_usage),
                value = if (entitlement.unlimited) stringResource(R.string.settings_unlimited)
                else stringResource(R.string.paywall_usage, entitlement.weekUsed, entitlement.weekLimit),
            )
            if (!entitlement.unlimited) {
                // Guards the division: a limit of zero or below gives 0 instead of dividing by it.
                // For example, 30 used of a 50 limit gives 0.6.
                val fraction = if (entitlement.weekLimit > 0) entitlement.weekUsed.toFloat() / entitlement.weekLimit else 0f
                // progress is a lambda, so the fraction is read when the bar draws.
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = IMakeColors.accent,
                    trackColor = Color.White.copy(alpha = 0.12f),
                )
            }

            // ── Model and prompt ──
            SectionTitle(stringResource(R.string.settings_section_model))
            // ModelPicker gets the collected model id and writes any new choice through
            // ClusterClient.setModel.
            ModelPicker(model)
            Text(stringResource(R.string.settings_system_prompt), color = IMakeColors.textSecondary, fontSize = 13.sp)
            // Saved on every keystroke, like the voice sheet's fields; the next new session sends it.
            SheetTextField(systemPrompt, { ClusterClient.setSystemPrompt(it) }, stringResource(R.string.settings_system_prompt), minHeight = 96)

            // ── Voice ──
            SectionTitle(stringResource(R.string.settings_section_voice))
            SettingsRow(Icons.Filled.RecordVoiceOver, stringResource(R.string.settings_tts), onClick = { showTts = true })

            // ── Notifications ──
            SectionTitle(stringResource(R.string.settings_section_notifications))
            SettingsRow(
                Icons.Filled.Notifications, stringResource(R.string.settings_live_activity),
                subtitle = stringResource(R.string.settings_live_activity_detail),
            ) {
                // The switch stores the new value at once. Only when turning on, on API 33 or
                // later, and without a POST_NOTIFICATIONS grant does it ask for the permission. A
                // denial leaves the setting on, since the launcher callback acts only on a grant.
                Switch(checked = liveActivity, onCheckedChange = { on ->
                    SessionActivityNotification.setEnabled(on)
                    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                })
            }

            // ── Privacy ──
            SectionTitle(stringResource(R.string.settings_section_privacy))
            // Remembered against hasConsent, so the grant time is read again whenever consent
            // changes. The stored string is parsed and formatted. If formatting gives a blank
            // result the raw string is shown, and with no stored time the value is empty.
            val grantedAt = remember(hasConsent) {
                ConsentStore.getGrantedAt()?.let { Dates.shortDateTime(Dates.parse(it)).ifBlank { it } }.orEmpty()
            }
            // When consent is held, the value is the allowed label joined to the grant time with a
            // middle dot. A blank time is filtered out, leaving the label alone.
            SettingsRow(
                Icons.Filled.Shield, stringResource(R.string.settings_ai_sharing),
                value = if (hasConsent) listOf(stringResource(R.string.settings_allowed), grantedAt).filter { it.isNotBlank() }.joinToString(" · ")
                else stringResource(R.string.settings_not_allowed),
            )
            SettingsRow(Icons.Filled.Check, stringResource(R.string.settings_review), onClick = { showConsent = true })
            // Withdraw is offered only while consent is held, and it goes through a confirm dialog
            // before ConsentStore is touched.
            if (hasConsent) {
                SettingsRow(
                    Icons.Filled.DeleteForever, stringResource(R.string.settings_withdraw),
                    tint = IMakeColors.danger, onClick = { confirmWithdraw = true },
                )
            }
            // The policy row opens its URL through the platform URI handler instead of an in-app
            // screen.
            SettingsRow(Icons.Filled.Policy, stringResource(R.string.settings_privacy_policy), onClick = { uriHandler.openUri(AppEnvironment.PRIVACY_POLICY_URL) })
            Text(stringResource(R.string.settings_privacy_footer), color = IMakeColors.textTertiary, fontSize = 11.sp)

            // ── Custom servers ──
            SectionTitle(stringResource(R.string.settings_servers))
            // CustomServersSection draws no title of its own, so it relies on the section title
            // just above.
            CustomServersSection()

            // ── Friends and the cluster, each behind its flag ──
            if (AppFeatureFlags.FRIENDS_TAB_ENABLED) FriendsSection()
            // Each of these sections appears only when its AppFeatureFlags flag is set.
            // ClusterSection and NodeInventorySection draw their own titles, and ClusterSection
            // draws nothing until the poller has a status.
            if (AppFeatureFlags.SETTINGS_CLUSTER_SECTION_ENABLED) ClusterSection()
            if (AppFeatureFlags.SETTINGS_NODE_INVENTORY_ENABLED) NodeInventorySection()

            // ── Archive, downloads, account ──
            SectionTitle(stringResource(R.string.settings_section_about))
            SettingsRow(Icons.Filled.Archive, stringResource(R.string.settings_archive), onClick = { showArchive = true })
            SettingsRow(Icons.Filled.Download, stringResource(R.string.settings_downloads), onClick = { showDownloads = true })
            SettingsRow(Icons.AutoMirrored.Filled.Logout, stringResource(R.string.settings_sign_out), onClick = { confirmSignOut = true })
            // While a deletion runs, the label changes and onClick becomes null. That drops the
            // clickable modifier in SettingsRow, so a second delete cannot be requested.
            SettingsRow(
                Icons.Filled.DeleteForever,
                stringResource(if (isDeleting) R.string.settings_deleting else R.string.settings_delete_account),
                tint = IMakeColors.danger,
                onClick = if (isDeleting) null else ({ confirmDelete = true }),
            ) {
                // The spinner fills the row's trailing slot only during the deletion.
                if (isDeleting) CircularProgressIndicator(Modifier.size(16.dp), color = IMakeColors.danger, strokeWidth = 2.dp)
            }
            // An empty version string hides the value and leaves just the label.
            SettingsRow(Icons.Filled.Info, stringResource(R.string.settings_version), value = version)
        }
    }

    // The draft is remembered inside this branch, so it is seeded from displayName each time the
    // dialog opens. Cancelling discards any edits.
    if (editingName) {
        var draft by remember { mutableStateOf(displayName) }
        // Save is disabled for a blank draft. Saving hands the draft to
        // AuthManager.updateDisplayName and closes the dialog in the same click.
        AlertDialog(
            onDismissRequest = { editingName = false },
            containerColor = IMakeColors.card,
            titleContentColor = IMakeColors.textPrimary,
            title = { Text(stringResource(R.string.settings_edit_name)) },
            text = { SheetTextField(draft, { draft = it }, stringResource(R.string.settings_display_name)) },
            confirmButton = {
                TextButton(onClick = { AuthManager.updateDisplayName(draft); editingName = false }, enabled = draft.isNotBlank()) {
                    Text(stringResource(R.string.action_save))
                }
            },
            dismissButton = { TextButton(onClick = { editingName = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    if (showTts) TtsSettingsSheet(onDismiss = { showTts = false })
    if (showConsent) {
        // Allowing records the grant and closes the sheet. Cancelling only closes it, leaving
        // consent as it was.
        AiDataSharingConsentSheet(
            onAllow = { ConsentStore.grant(); showConsent = false },
            onCancel = { showConsent = false },
        )
    }
    if (confirmWithdraw) {
        // Confirming withdraws consent and closes the dialog. The privacy rows then follow the new
        // hasConsent value.
        ConfirmDialog(
            R.string.settings_withdraw_title, R.string.settings_withdraw_message, R.string.settings_withdraw_confirm,
            onConfirm = { ConsentStore.withdraw(); confirmWithdraw = false },
            onDismiss = { confirmWithdraw = false },
        )
    }
    if (showArchive) ArchiveSheet(onDismiss = { showArchive = false })
    if (showDownloads) DownloadsSheet(onDismiss = { showDownloads = false })
    if (confirmSignOut) {
        // The flag is cleared before the coroutine starts, so the dialog closes at once while
        // sign-out runs.
        ConfirmDialog(
            R.string.settings_sign_out_title, R.string.settings_sign_out_message, R.string.settings_sign_out,
            onConfirm = {
                confirmSignOut = false
                // The platform credential is cleared first: signing out of the app leaves this tab
                // (AppRoot shows the sign-in screen), which cancels this scope.
                scope.launch {
                    GoogleAuthClient(context).signOut()
                    AuthManager.signOut()
                }
            },
            onDismiss = { confirmSignOut = false },
        )
    }
    if (confirmDelete) {
        // The dialog closes before the launch. While deleteAccount runs, the delete row follows
        // AuthManager.isDeletingAccount.
        ConfirmDialog(
            R.string.settings_delete_title, R.string.settings_delete_message, R.string.settings_delete_account,
            onConfirm = {
                confirmDelete = false
                // On success deleteAccount signs out, and AppRoot returns to the sign-in screen.
                scope.launch { AuthManager.deleteAccount() }
            },
            onDismiss = { confirmDelete = false },
        )
    }
}

/** Fetches the friends and the open invites again into the given states. */
suspend fun reloadFriends(friends: MutableState<List<Friend>>, invites: MutableState<List<ClusterInvite>>) {
    // The two fetches run one after the other, friends first. Each state is replaced whole, so the
    // new friends can show before the invites arrive.
    friends.value = AuthManager.fetchFriends()
    invites.value = AuthManager.fetchInvites()
}

/**
 * Friends and invites: create and copy an invite, redeem one (an invite link fills the code),
 * and the list of friends.
 */
@Composable
fun FriendsSection() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // These are plain MutableState holders, not delegated vars, so they can be handed to
    // reloadFriends and the invite helpers that write into them.
    val friends = remember { mutableStateOf<List<Friend>>(emptyList()) }
    val invites = remember { mutableStateOf<List<ClusterInvite>>(emptyList()) }
    val redeemCode = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // Holds the code from an invite link, or null when none is waiting.
    val pendingInvite by DeepLinkRouter.pendingInviteCode.collectAsState()

    // Loads friends and invites once when the section enters composition.
    LaunchedEffect(Unit) { reloadFriends(friends, invites) }
    // An invite link's code waits in the router until consumed here.
    LaunchedEffect(pendingInvite) {
        // Copies a waiting code into the redeem field, then clears it in the router, so one link
        // fills the field once. A null value does nothing.
        pendingInvite?.let {
            redeemCode.value = it
            DeepLinkRouter.consumeInvite()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(stringResource(R.string.settings_friends))
        val list = friends.value
        // With no friends, a short message replaces the list.
        if (list.isEmpty()) {
            Text(stringResource(R.string.friends_empty), color = IMakeColors.textTertiary, fontSize = 13.sp)
        } else {
            // heightIn caps the nested lazy list at 320 dp. It sits inside the tab's vertically
            // scrolling column, and a LazyColumn there needs a bounded height.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The key comes from ItemKeyAt with a lambda reading each friend's userId. The
                // content type comes from ContentTypeAt with NullContentType, which returns null
                // for every item.
                items(
                    count = list.size,
                    key = ItemKeyAt({ (it as Friend).userId }, list),
                    contentType = ContentTypeAt(NullContentType, list),
                ) { index -> FriendRow(list[index]) }
            }
        }
        // Each invite shows its code. When maxUses is set it also shows uses over the maximum,
        // counting missing uses as 0: code ABC with maxUses 5 and null uses reads "ABC · 0/5".
        if (invites.value.isNotEmpty()) {
            Text(stringResource(R.string.friends_open_invites), color = IMakeColors.textSecondary, fontSize = 13.sp)
            invites.value.forEach { invite ->
                Text(
                    invite.code + (invite.maxUses?.let { " · ${invite.uses ?: 0}/$it" } ?: ""),
                    color = IMakeColors.textPrimary, fontSize = 13.sp,
                )
            }
        }
        // Launched in the section's scope. copyInviteCode receives the clipboard, the context, the
        // message state and both list states.
        SecondaryButton(stringResource(R.string.friends_create_invite)) {
            scope.launch { copyInviteCode(clipboard, context, message, friends, invites) }
        }
        SheetTextField(redeemCode.value, { redeemCode.value = it }, stringResource(R.string.friends_redeem_placeholder))
        // Redeem is enabled only for a non-blank code. redeemInviteCode receives the code state
        // along with the message and list states it may write into.
        PrimaryButton(
            label = stringResource(R.string.friends_redeem),
            onClick = { scope.launch { redeemInviteCode(context, redeemCode, message, friends, invites) } },
            enabled = redeemCode.value.isNotBlank(),
        )
        // The result message shows only when it is non-null.
        message.value?.let { Text(it, color = IMakeColors.textSecondary, fontSize = 13.sp) }
    }
}

/**
 * One friend per row: an online dot, name and email, and an optional node count.
 */
@Composable
private fun FriendRow(friend: Friend) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(IMakeColors.card)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // online is nullable. Only true shows the done colour; false and null both show idle.
        StatusDot(if (friend.online == true) IMakeColors.done else IMakeColors.idle)
        Column(Modifier.weight(1f)) {
            // A blank display name falls back to the email, and a blank email falls back to the
            // userId.
            Text(friend.displayName.ifBlank { friend.email.ifBlank { friend.userId } }, color = IMakeColors.textPrimary, fontSize = 14.sp)
            if (friend.email.isNotBlank()) Text(friend.email, color = IMakeColors.textTertiary, fontSize = 12.sp)
        }
        friend.nodeCount?.let {
            // The node count is shown only when present. It serves as both the plural selector and
            // the format argument.
            Text(pluralStringResource(R.plurals.friends_node_count, it, it), color = IMakeColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/** The chosen default model, with Auto and the model groups in a dropdown. */
@Composable
private fun ModelPicker(model: String) {
    var open by remember { mutableStateOf(false) }
    val auto = stringResource(R.string.settings_model_auto)
    // The Box anchors the dropdown to the row, so the menu opens at the picker.
    Box {
        // A blank model id shows the Auto label. Any other id shows its label from
        // ClusterClient.modelLabel.
        SettingsRow(
            Icons.Filled.SmartToy, stringResource(R.string.settings_ai_model),
            value = if (model.isBlank()) auto else ClusterClient.modelLabel(model),
            onClick = { open = true },
        ) {
            Icon(Icons.Filled.ExpandMore, null, tint = IMakeColors.textTertiary, modifier = Modifier.size(16.dp))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing Auto stores an empty id, which the row above maps back to the Auto label.
            // The Auto item never shows a check.
            DropdownMenuItem(text = { Text(auto) }, onClick = { open = false; ClusterClient.setModel("") })
            // Each group gets a disabled heading item followed by its models. The check mark
            // appears on the model whose id equals the current one.
            ClusterClient.MODEL_GROUPS.forEach { (group, models) ->
                DropdownMenuItem(text = { Text(group, fontWeight = FontWeight.SemiBold) }, onClick = {}, enabled = false)
                models.forEach { id ->
                    DropdownMenuItem(
                        text = { Text(ClusterClient.modelLabel(id)) },
                        onClick = { open = false; ClusterClient.setModel(id) },
                        trailingIcon = { if (id == model) Icon(Icons.Filled.Check, null) },
                    )
                }
            }
        }
    }
}

/** Custom servers: each with a show/hide switch, and a form that adds one (name, URL, API key). */
@Composable
private fun CustomServersSection() {
    val servers by ClusterClient.customServers.collectAsState()
    val hidden by ClusterClient.hiddenServerIds.collectAsState()
    var adding by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var apiKey by remember { mutableStateOf("") }

    // One row per saved server, with the server's URL as the subtitle.
    servers.forEach { server ->
        // Hidden ids are server-entry ids, which for a custom server differ from its own id.
        val entryId = server.toEntry().id
        SettingsRow(Icons.Filled.Dns, server.name, subtitle = server.url) {
            Text(stringResource(R.string.servers_visibility), color = IMakeColors.textTertiary, fontSize = 11.sp)
            // The switch is on when the entry id is absent from the hidden set. A tap toggles by
            // entry id instead of setting the checked value passed in.
            Switch(checked = entryId !in hidden, onCheckedChange = { ClusterClient.toggleServerVisibility(entryId) })
        }
    }
    // The add row and the form replace each other, driven by adding.
    if (!adding) {
        SettingsRow(Icons.Filled.Add, stringResource(R.string.servers_add), tint = IMakeColors.accent, onClick = { adding = true })
    } else {
        SheetTextField(name, { name = it }, stringResource(R.string.servers_name))
        SheetTextField(url, { url = it }, stringResource(R.string.servers_url))
        SheetTextField(apiKey, { apiKey = it }, stringResource(R.string.servers_api_key))
        // Enabled only when both name and URL are non-blank. Saving builds a server with a random
        // UUID id and trimmed fields, and strips trailing slashes from the URL, so a URL ending in
        // // loses both. It appends the server to the current list, saves the whole list, then
        // clears and hides the form.
        PrimaryButton(
            label = stringResource(R.string.action_save),
            onClick = {
                val server = CustomServer(UUID.randomUUID().toString(), name.trim(), url.trim().trimEnd('/'), apiKey.trim())
                ClusterClient.saveCustomServers(servers + server)
                name = ""; url = ""; apiKey = ""; adding = false
            },
            enabled = name.isNotBlank() && url.isNotBlank(),
        )
        // Cancel hides the form but keeps the typed values, which reappear when the form is
        // reopened.
        SecondaryButton(stringResource(R.string.action_cancel)) { adding = false }
    }
}

/** The cluster's totals from the poller's last status. */
@Composable
private fun ClusterSection() {
    val status by ClusterPoller.status.collectAsState()
    // Returns early until the poller has a status, so the whole section, title included, is absent
    // before the first status.
    val s: ClusterStatus = status ?: return
    SectionTitle(stringResource(R.string.home_all_servers))
    // The label is pluralised by the online count, and the value shows online over total, for
    // example 3/5.
    SettingsRow(
        Icons.Filled.Computer, pluralStringResource(R.plurals.home_node_count, s.onlineNodes, s.onlineNodes),
        value = "${s.onlineNodes}/${s.totalNodes}",
    )
    SettingsRow(Icons.Filled.Info, stringResource(R.string.health_cpu), value = s.totalCores.toString())
    // Memory is shown with one decimal, so 15.96 becomes 16.0 GB. The decimal mark follows the
    // default locale.
    SettingsRow(Icons.Filled.Info, stringResource(R.string.health_memory), value = "%.1f GB".format(s.totalMemoryGB))
    SettingsRow(
        Icons.Filled.SmartToy,
        pluralStringResource(R.plurals.home_active_count, s.totalActiveSessions, s.totalActiveSessions),
    )
}

/** The computers linked to the account. */
@Composable
private fun NodeInventorySection() {
    // Fetched once when the section enters composition. Until the fetch returns, the list is empty
    // and the none message shows.
    var nodes by remember { mutableStateOf<List<UserNode>>(emptyList()) }
    LaunchedEffect(Unit) { nodes = AuthManager.fetchUserNodes() }
    SectionTitle(stringResource(R.string.machines_title))
    if (nodes.isEmpty()) {
        Text(stringResource(R.string.machines_none_title), color = IMakeColors.textTertiary, fontSize = 13.sp)
    }
    // A blank name falls back to the local hostname, then to the id. online must be true for the
    // online label, so null reads as offline.
    nodes.forEach { node ->
        SettingsRow(
            Icons.Filled.Computer, node.name.ifBlank { node.localHostname ?: node.id },
            subtitle = node.platform,
            value = stringResource(if (node.online == true) R.string.machine_online else R.string.machine_offline),
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Titles are shown uppercased whatever case the string resource uses.
    Text(
        text.uppercase(), color = IMakeColors.textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 14.dp, start = 4.dp),
    )
}

/** One card row: icon, label (and an optional subtitle), an optional value and trailing content. */
@Composable
private fun SettingsRow(
    icon: ImageVector,
    label: String,
    subtitle: String? = null,
    value: String? = null,
    tint: Color = IMakeColors.textSecondary,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clip precedes background and clickable, so both follow the rounded corners. clickable is
    // added only with an onClick, so rows without one get no ripple and no click semantics.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(IMakeColors.card)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon has no content description; the label text beside it carries the meaning.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
        Column(Modifier.weight(1f)) {
            // The label takes the tint only when the tint is the danger colour. Any other tint
            // colours the icon alone, as with the accent-tinted add row.
            Text(label, color = if (tint == IMakeColors.danger) tint else IMakeColors.textPrimary, fontSize = 14.sp)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = IMakeColors.textTertiary, fontSize = 12.sp)
        }
        // Null or empty values are skipped, so an empty string shows nothing in the value slot.
        if (!value.isNullOrEmpty()) Text(value, color = IMakeColors.textSecondary, fontSize = 13.sp)
        trailing?.invoke()
    }
}

/**
 * Shared by the withdraw, sign-out and delete confirmations. It takes string resource ids and
 * always draws the confirm label in the danger colour.
 */
@Composable
private fun ConfirmDialog(title: Int, message: Int, confirm: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = IMakeColors.card,
        titleContentColor = IMakeColors.textPrimary,
        textContentColor = IMakeColors.textSecondary,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(message)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(confirm), color = IMakeColors.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
