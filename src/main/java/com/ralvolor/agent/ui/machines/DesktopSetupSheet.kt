/*
 * Shows a full-height bottom sheet that walks the user through linking a computer to their
 * account, and watches for that computer to appear. When the sheet opens, it fetches the install
 * command if AuthManager holds none. It also starts a loop that counts the account's
 * non-infrastructure nodes every four seconds and stops once the count is above zero. The button
 * at the bottom runs the same count on demand. Cards and steps are drawn through the private
 * helpers below, so changing one helper restyles every step that uses it.
 */
package com.ralvolor.agent.ui.machines

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.R
import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.ui.theme.IMakeColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything here is held with remember, so reopening the sheet starts again with checking true
 * and zero desktops. When the sheet leaves composition, both LaunchedEffect blocks and the
 * remembered scope are cancelled, so polling ends then even if no desktop was found. onDismiss
 * runs when the sheet asks to close, for example when the user swipes it down or taps outside it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DesktopSetupSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-open
    // resting point.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This starts true so the bottom button shows a spinner until the first count returns.
    // Otherwise it would briefly show the Refresh icon and the "check again" label for a count
    // that has not been fetched yet.
    var checking by remember { mutableStateOf(true) }
    // While this is 0, the poll loop keeps running. Once it is above 0, the bottom button switches
    // to the connected icon and label.
    var desktops by remember { mutableIntStateOf(0) }
    var showExamples by remember { mutableStateOf(false) }
    // Both values are collected as Compose state, so the sheet recomposes when AuthManager's flows
    // change. For example, it recomposes when the refresh in the first effect delivers the
    // command.
    val email by AuthManager.email.collectAsState()
    val oneLiner by AuthManager.oneLiner.collectAsState()

    // Infrastructure nodes are not counted as desktops
    suspend fun check() {
        // This is set before the fetch, so a manual check from the bottom button also shows the
        // spinner while it waits.
        checking = true
        // A null nodeType becomes an empty string and is counted as a desktop. The test is a
        // case-sensitive substring match. For example, nodes typed "desktop", null and
        // "infrastructure-relay" give a count of 2.
        desktops = AuthManager.fetchUserNodes().count { !(it.nodeType ?: "").contains("infrastructure") }
        checking = false
    }

    // The setup command is loaded at sign-in; fetch it again if that failed.
    LaunchedEffect(Unit) { if (AuthManager.oneLiner.value == null) AuthManager.refreshOneLiner() }

    // Poll every 4 seconds until a desktop shows up
    LaunchedEffect(Unit) {
        // Counting once before the first delay shows an already-linked computer at once, instead
        // of after four seconds.
        check()
        // The condition re-reads the shared desktops state. So a manual check that finds a
        // computer also ends this loop at its next test.
        while (desktops == 0) {
            // The delay is a cancellable suspension point, so closing the sheet stops the loop
            // here. For example, if a computer links 10 s after opening, checks run at about 0, 4,
            // 8 and 12 s, and the loop exits after the 12 s check.
            delay(4000); check()
        }
    }

    // The column scrolls because the guide is taller than most screens. navigationBarsPadding
    // keeps the closing footnote above the system navigation bar.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = IMakeColors.background) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                stringResource(R.string.setup_hero_title),
                color = IMakeColors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                stringResource(R.string.setup_hero_subtitle), color = IMakeColors.textSecondary, fontSize = 15.sp
            )

            // This first card is static: a phone, a bolt and a computer drawn in a row, followed
            // by the explanation and the privacy note.
            GlassCard {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(horizontalArrangement = Arrangement.Center) {
                        SetupBubble(
                            Icons.Outlined.PhoneAndroid, stringResource(R.string.setup_phone), IMakeColors.info
                        )
                        Icon(
                            Icons.Filled.Bolt,
                            null,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 18.dp),
                            tint = Color.White
                        )
                        SetupBubble(Icons.Outlined.Laptop, stringResource(R.string.setup_computer), IMakeColors.gold)
                    }
                    Text(
                        stringResource(R.string.setup_auto_sync_headline),
                        color = IMakeColors.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        stringResource(R.string.setup_connection_explainer), color = IMakeColors.textSecondary, fontSize = 14.sp
                    )
                    // The background comes before the padding in the modifier chain, so the faint
                    // tint covers the 11 dp padding around the text, not just the glyphs.
                    Text(
                        stringResource(R.string.setup_privacy),
                        color = IMakeColors.textTertiary,
                        fontSize = 12.sp,
                        modifier = Modifier.background(
                            Color.White.copy(alpha = 0.035f), RoundedCornerShape(14.dp)
                        ).padding(11.dp)
                    )
                }
            }

            GlassCard {
                // This is remembered inside the card, so it survives recompositions of the sheet.
                // It becomes true on the first press and is never reset while the sheet is shown,
                // so the button keeps its "copied" label.
                var copied by remember { mutableStateOf(false) }
                Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
                    SetupStep(Icons.Filled.Download, stringResource(R.string.setup_install_title), Color.White) {
                        Container(padding = 11.dp) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Filled.Computer,
                                    null,
                                    tint = IMakeColors.info,
                                    modifier = Modifier.padding(end = 9.dp)
                                )
                                Text(
                                    stringResource(R.string.setup_install_body), color = IMakeColors.textSecondary, fontSize = 12.sp
                                )
                            }
                            // The account's install command, which the workers step copies.
                            oneLiner?.oneLiner?.takeIf { it.isNotBlank() }?.let {
                                // The command appears only when the oneLiner state, its field and
                                // the text are all present and not blank. Otherwise this box shows
                                // only the install hint row.
                                Text(it, color = IMakeColors.textPrimary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                            }
                        }
                        // This button only opens the download address from SetupLinks in an
                        // outside app. It does not copy anything or change any state here.
                        Button(
                            onClick = { openExternal(context, SetupLinks.DESKTOP_DOWNLOAD) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White, contentColor = Color.Black
                            )
                        ) { Text(stringResource(R.string.setup_download_app), fontWeight = FontWeight.Bold) }
                    }

                    // This step tells the user which account to sign in with on the computer.
                    SetupStep(Icons.Filled.Login, stringResource(R.string.setup_step_2), Color.White) {
                        Container(padding = 11.dp) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(9.dp)
                            ) {
                                Icon(Icons.Filled.Shield, null, tint = IMakeColors.info, modifier = Modifier.size(22.dp))
                                // weight(1f) gives the text all the width the pill does not need.
                                // The text then wraps onto more lines instead of pushing the pill
                                // off the right edge.
                                Text(
                                    stringResource(R.string.setup_same_account),
                                    color = IMakeColors.textSecondary,
                                    fontSize = 12.sp,
                                    modifier = Modifier.weight(1f)
                                )
                                // Falls back to the app name when the account has no email.
                                StatusPill(email.ifBlank { stringResource(R.string.app_name) })
                            }
                        }
                    }

                    // This step shows the tray menu entry that the user looks for on the computer.
                    SetupStep(Icons.AutoMirrored.Filled.ArrowForward, stringResource(R.string.setup_step_3), Color.White) {
                        Container(padding = 11.dp) {
                            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Icon(Icons.Filled.Mouse, null, tint = Color.White, modifier = Modifier.size(26.dp))
                                    Column {
                                        Text(
                                            "i-Make", color = IMakeColors.textPrimary, fontWeight = FontWeight.Bold
                                        )
                                        Text(
                                            stringResource(R.string.setup_tray_members),
                                            color = IMakeColors.textSecondary,
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                                Text("i-Make i-Make", color = Color.White, fontSize = 13.sp)
                            }
                        }
                    }

                    // This step and the next are plain text inside a container, with no state or
                    // actions.
                    SetupStep(Icons.Filled.PhoneAndroid, stringResource(R.string.setup_step_phone_sync), Color.White) {
                        Container(padding = 12.dp) {
                            Text(
                                stringResource(R.string.setup_phone_sync_desc),
                                color = IMakeColors.textSecondary,
                                fontSize = 13.sp
                            )
                        }
                    }

                    SetupStep(Icons.Filled.Groups, stringResource(R.string.setup_step_members), Color.White) {
                        Container(padding = 12.dp) {
                            Text(
                                stringResource(R.string.setup_members_desc),
                                color = IMakeColors.textSecondary,
                                fontSize = 13.sp
                            )
                        }
                    }

                    SetupStep(Icons.Filled.DesktopWindows, stringResource(R.string.setup_step_workers), Color.White) {
                        Container(padding = 11.dp) {
                            // The command is read from SetupLinks.WINDOWS_INSTALLER when the
                            // button is clicked, not when it is drawn. So it copies whatever
                            // AuthManager holds at that moment. copied is set first, so the label
                            // changes on the same press.
                            Button(
                                onClick = {
                                    copied = true; copyToClipboard(context, "machines", SetupLinks.WINDOWS_INSTALLER)
                                }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)
                            ) {
                                // maxLines = 1 keeps the button's height the same when its label
                                // switches from copy to copied.
                                Text(
                                    stringResource(if (copied) R.string.setup_copied else R.string.setup_copy_command),
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1
                                )
                            }
                        }
                    }

                    SetupStep(Icons.Filled.Settings, stringResource(R.string.setup_step_modes), Color.White) {
                        // Zero padding here because each ModeRow pads itself by 12 dp. This lets
                        // the dividers between the rows run from edge to edge of the box.
                        Container(padding = 0.dp) {
                            ModeRow(Icons.Filled.Shield, stringResource(R.string.mode_safe_title), stringResource(R.string.mode_safe_desc))
                            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                            ModeRow(Icons.Filled.Sync, stringResource(R.string.mode_sync_title), stringResource(R.string.mode_sync_desc))
                            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                            ModeRow(Icons.Filled.Bolt, stringResource(R.string.mode_yolo_title), stringResource(R.string.mode_yolo_desc))
                        }
                    }
                }
            }

            // The examples card is collapsed by default because showExamples starts false.
            GlassCard {
                SetupStep(
                    Icons.Filled.ChatBubble, stringResource(R.string.setup_examples_title), IMakeColors.success
                ) {
                    Text(
                        stringResource(R.string.setup_examples_subtitle), color = IMakeColors.textSecondary, fontSize = 13.sp
                    )
                    // Each press flips showExamples. The label text and the chevron icon both read
                    // that same flag, so they always agree.
                    OutlinedButton(
                        onClick = { showExamples = !showExamples }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(stringResource(if (showExamples) R.string.setup_hide_examples else R.string.setup_show_examples))
                        Spacer(Modifier.weight(1f))
                        Icon(
                            if (showExamples) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            null,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                    // AnimatedVisibility slides the list open and shut. The prompts are composed
                    // only while the list is visible or animating.
                    AnimatedVisibility(showExamples) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            examplePrompts().forEach {
                                Container(padding = 11.dp) {
                                    // Each prompt is wrapped in literal double quotes to show that
                                    // it is text the user can type.
                                    Text(
                                        "\"$it\"",
                                        color = IMakeColors.textPrimary,
                                        fontSize = 11.sp,
                                        fontFamily = FontFamily.Monospace
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The whole row is the tap target. Each tap launches one more check in the sheet's
            // scope, separate from the poll loop, and both write the same checking and desktops
            // state.
            Row(
                modifier = Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))
                    .background(Color.White.copy(alpha = 0.12f)).clickable { scope.launch { check() } },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // While a check runs, the spinner replaces the icon. Afterwards, a positive count
                // shows the check mark and zero shows Refresh.
                if (checking) CircularProgressIndicator(
                    Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp
                )
                else Icon(
                    if (desktops > 0) Icons.Filled.CheckCircle else Icons.Filled.Refresh,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
                // The label depends only on desktops, so during a check it keeps showing the
                // previous result next to the spinner.
                Text(
                    stringResource(if (desktops > 0) R.string.setup_connected else R.string.setup_check_again),
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp
                )
            }
            // This footnote sits under the button, and its bottom padding leaves room below the
            // last element when scrolled to the end.
            Text(
                stringResource(R.string.setup_auto_check), color = IMakeColors.textTertiary, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(bottom = 18.dp)
            )
        }
    }
}

/**
 * Each card fills the width. It is clipped before the background so the fill follows the 24 dp
 * corners, gets a border of the same shape, and has 16 dp of inner padding.
 */
@Composable
private fun GlassCard(content: @Composable () -> Unit) = Box(
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(IMakeColors.card)
        .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(24.dp)).padding(16.dp)
) { content() }

/**
 * This helper is internal, so other screens in the module can call it. It draws a 64 dp tile
 * filled with the tint at 14% alpha, with the icon at full tint on top and the title below.
 */
@Composable
internal fun SetupBubble(icon: ImageVector, title: String, tint: Color) = Column(
    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(7.dp)
) {
    Box(
        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(tint.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, tint = tint, modifier = Modifier.size(26.dp)) }
    Text(title, color = IMakeColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/**
 * This must be called during composition because it reads string resources. It returns the seven
 * example prompts in a fixed order, in the device's language.
 */
@Composable
internal fun examplePrompts() = listOf(
    stringResource(R.string.setup_example_1),
    stringResource(R.string.setup_example_2),
    stringResource(R.string.setup_example_3),
    stringResource(R.string.setup_example_4),
    stringResource(R.string.setup_example_5),
    stringResource(R.string.setup_example_6),
    stringResource(R.string.setup_example_7)
)

/** Where the setup guide sends the user. */
internal object SetupLinks {
    // const val needs a compile-time constant, so AppEnvironment.DOWNLOADS_URL must itself be a
    // constant. Changing it into a computed value would stop this line compiling.
    const val DESKTOP_DOWNLOAD = AppEnvironment.DOWNLOADS_URL

    /** The account's install command for a computer; empty until the hub has sent it. */
    val WINDOWS_INSTALLER: String get() = AuthManager.oneLiner.value?.oneLiner.orEmpty()
}

/** Opens [url] in whatever app views it, as [OpenUrlAction] does. */
internal fun openExternal(context: Context, url: String) = OpenUrlAction(context, url).invoke()

/** Puts [text] on this phone's clipboard under [label]. */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    // Context.CLIPBOARD_SERVICE gives the system ClipboardManager, so the cast matches what
    // Android returns for that key.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // This replaces whatever clip was there before. The label describes the clip and is not part
    // of the pasted text.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** A numbered step of the guide: a tinted icon and title, then its content below. */
@Composable
private fun SetupStep(icon: ImageVector, title: String, tint: Color, content: @Composable () -> Unit) = Column(
    verticalArrangement = Arrangement.spacedBy(9.dp)
) {
    // The header row centres the 20 dp icon against the title. The content below it is separated
    // by the column's 9 dp spacing.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp))
        Text(title, color = IMakeColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    // Each step's children are laid out in this column, so a step with several children, such as
    // the examples step, stacks them with 9 dp gaps.
    content()
}

/** A faint rounded box; [padding] is applied inside it. */
@Composable
private fun Container(padding: Dp, content: @Composable () -> Unit) = Column(
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.05f))
        .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp)).padding(padding),
    verticalArrangement = Arrangement.spacedBy(9.dp)
) { content() }

/** A short label in a rounded pill. */
@Composable
private fun StatusPill(text: String) = Text(
    text,
    color = IMakeColors.textPrimary,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    maxLines = 1,
    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.1f))
        .padding(horizontal = 10.dp, vertical = 5.dp)
)

/** One session mode: its icon, name and what it does. */
@Composable
private fun ModeRow(icon: ImageVector, title: String, desc: String) = Row(
    modifier = Modifier.fillMaxWidth().padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(11.dp)
) {
    // The row keeps Compose's default top alignment, so the icon stays level with the title when
    // the description wraps onto more lines.
    Icon(icon, null, tint = Color.White, modifier = Modifier.size(20.dp))
    // The 2 dp spacing keeps the mode's name and description visually paired, tighter than the
    // spacing between rows.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = IMakeColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(desc, color = IMakeColors.textSecondary, fontSize = 12.sp)
    }
}
