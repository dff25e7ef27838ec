/*
 * Shows a full-screen voice call as a Compose dialog that is driven by a single
 * VoiceCallController. The screen collects the controller's state flows (phase, transcript lines,
 * speaking flag, mic level, diagnostics and speaker state) and passes them as plain values to
 * stateless child composables. On entry it checks the microphone permission, requesting it if
 * needed, before it starts the call. Every exit path hangs up the controller. The transcript fills
 * the space above a bottom control rail, which holds a status line, a mic meter while the call is
 * live, and three CircleButtons for speaker, interrupt and hang-up.
 */
package com.ralvolor.agent.ui.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralvolor.agent.R
import com.ralvolor.agent.ui.chat.ScreenHeader
import com.ralvolor.agent.ui.theme.IMakeColors
import com.ralvolor.agent.voice.VoiceCallController
import com.ralvolor.agent.voice.VoiceCallLine

/**
 * Each exit control (dialog dismiss request, close icon and hang-up button) calls hangUp before it
 * calls onDismiss, so the caller is told only after the call has been ended.
 */
@Composable
fun VoiceCallScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // One controller for the dialog's lifetime.
    val call = remember { VoiceCallController(context) }
    // collectAsState recomposes this function whenever the controller emits, and the children
    // receive snapshot values rather than the flows.
    val phase by call.phase.collectAsState()
    val lines by call.lines.collectAsState()
    val agentIsSpeaking by call.agentIsSpeaking.collectAsState()
    val inputLevel by call.inputLevel.collectAsState()
    val diagnostics by call.diagnostics.collectAsState()
    val isSpeakerOn by call.isSpeakerOn.collectAsState()
    // showHistory opens the log sheet. micDenied records a refused permission so that the
    // transcript can explain why nothing started, because the phase itself is not moved to Failed
    // on a refusal.
    var showHistory by remember { mutableStateOf(false) }
    var micDenied by remember { mutableStateOf(false) }

    // Registered during composition so that the LaunchedEffect below can launch it. A grant starts
    // the call, and a refusal only sets micDenied, so start is called only once RECORD_AUDIO is
    // held.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) call.start() else micDenied = true
    }
    // Keyed on Unit, so it runs once when the screen first enters composition: start is called at
    // once if the permission is already granted, and otherwise start waits for the launcher's
    // result.
    LaunchedEffect(Unit) {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            call.start()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Ends the call however the screen leaves composition.
    DisposableEffect(Unit) { onDispose { call.hangUp() } }

    // usePlatformDefaultWidth = false lets the content below fill the whole screen instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = {
            call.hangUp()
            onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(IMakeColors.background)
                .statusBarsPadding(),
        ) {
            ScreenHeader(
                title = stringResource(R.string.call_title),
            ) {
                // Header actions are given as the ScreenHeader trailing lambda.
                InkIconButton(
                    icon = Icons.Outlined.History,
                    contentDescription = stringResource(R.string.call_history),
                    onClick = { showHistory = true },
                )
                InkIconButton(icon = Icons.Outlined.Close, onClick = {
                    call.hangUp()
                    onDismiss()
                })
            }

            // Precedence for the failure text: a Failed phase's reason comes first, then the
            // mic-denied string but only when micDenied is set, and otherwise null, which means no
            // failure row is shown.
            val failed = (phase as? VoiceCallController.Phase.Failed)?.reason
                ?: stringResource(R.string.call_mic_denied).takeIf { micDenied }
            // weight(1f) gives the transcript all the height left over, which keeps Controls
            // pinned at the bottom.
            Transcript(
                lines = lines,
                failure = failed,
                modifier = Modifier.weight(1f),
            )

            Controls(
                phase = phase,
                agentIsSpeaking = agentIsSpeaking,
                isUsingHeadphones = call.isUsingHeadphones(),
                isSpeakerOn = isSpeakerOn,
                inputLevel = inputLevel,
                diagnostics = diagnostics,
                onToggleSpeaker = call::toggleSpeaker,
                onInterrupt = call::interrupt,
                onHangUp = {
                    call.hangUp()
                    onDismiss()
                },
            )
        }
    }

    // Shown while showHistory is true. Its dismiss callback clears the flag, which removes the
    // sheet again.
    if (showHistory) {
        VoiceCallLogSheet(onDismiss = { showHistory = false })
    }
}

/** The call transcript, scrolled to the newest line as it grows. */
@Composable
private fun Transcript(
    lines: List<VoiceCallLine>,
    failure: String?,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Keyed on lines.size, so the scroll runs again when a line is added or removed but not when
    // an existing line changes in place.
    LaunchedEffect(lines.size) {
        // Guard for an empty list, where lastIndex would be -1.
        if (lines.isNotEmpty()) {
            listState.animateScrollToItem(lines.lastIndex)
        }
    }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The failure message, when present, is the first item, placed above the transcript lines.
        if (failure != null) {
            item {
                Text(failure, color = IMakeColors.failed, fontSize = 13.sp)
            }
        }
        itemsIndexed(lines) { _, line ->
            TranscriptLine(line)
        }
    }
}

/** The control rail: status line, mic meter while live, and speaker, interrupt and hang-up buttons. */
@Composable
private fun Controls(
    phase: VoiceCallController.Phase,
    agentIsSpeaking: Boolean,
    isUsingHeadphones: Boolean,
    isSpeakerOn: Boolean,
    inputLevel: Float,
    diagnostics: String,
    onToggleSpeaker: () -> Unit,
    onInterrupt: () -> Unit,
    onHangUp: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(IMakeColors.card)
            .navigationBarsPadding()
            .padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        StatusLabel(phase, agentIsSpeaking, isUsingHeadphones)
        // The meter is only composed during Live, so level and diagnostics are hidden while
        // connecting, failed or ended.
        if (phase is VoiceCallController.Phase.Live) {
            MicMeter(inputLevel = inputLevel, diagnostics = diagnostics)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The speaker toggle shows its on state with an accent background and a white icon,
            // and its off state with a faint white background and a secondary tint.
            CircleButton(
                size = 56.dp,
                background = if (isSpeakerOn) IMakeColors.accent else Color.White.copy(alpha = 0.1f),
                onClick = onToggleSpeaker,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = stringResource(R.string.call_speaker),
                    tint = if (isSpeakerOn) Color.White else IMakeColors.textSecondary,
                )
            }
            // Enabled only while Live, and otherwise dimmed by CircleButton. The colour and icon
            // switch between the speaking and listening looks according to agentIsSpeaking.
            CircleButton(
                size = 68.dp,
                background = if (agentIsSpeaking) IMakeColors.running else IMakeColors.done,
                onClick = onInterrupt,
                enabled = phase is VoiceCallController.Phase.Live,
            ) {
                Icon(
                    imageVector = if (agentIsSpeaking) Icons.Filled.GraphicEq else Icons.Filled.Mic,
                    contentDescription = stringResource(R.string.call_mute),
                    tint = Color.White,
                )
            }
            CircleButton(
                size = 68.dp,
                background = IMakeColors.failed,
                onClick = onHangUp,
            ) {
                Icon(
                    imageVector = Icons.Filled.CallEnd,
                    contentDescription = null,
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Picks one status line per phase. Connecting adds a small spinner, and Failed uses the failure
 * colour but a fixed string rather than the reason, which the transcript shows instead.
 */
@Composable
private fun StatusLabel(
    phase: VoiceCallController.Phase,
    agentIsSpeaking: Boolean,
    isUsingHeadphones: Boolean,
) {
    when (phase) {
        VoiceCallController.Phase.Idle -> Text(
            stringResource(R.string.call_ended),
            color = IMakeColors.textSecondary,
            fontSize = 13.sp,
        )
        VoiceCallController.Phase.Connecting -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
            )
            Text(
                stringResource(R.string.call_connecting),
                color = IMakeColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        VoiceCallController.Phase.Live -> {
            Text(
                if (agentIsSpeaking && isUsingHeadphones) {
                    stringResource(R.string.call_talk_to_interrupt)
                } else if (agentIsSpeaking) {
                    stringResource(R.string.call_tap_to_interrupt)
                } else {
                    stringResource(R.string.call_listening)
                },
                color = IMakeColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        is VoiceCallController.Phase.Failed -> Text(
            stringResource(R.string.call_failed),
            color = IMakeColors.failed,
            fontSize = 13.sp,
        )
    }
}

/** Live mic level bar with the diagnostics text below it. */
@Composable
private fun MicMeter(
    inputLevel: Float,
    diagnostics: String,
) {
    // Animates toward the boosted target so that the bar moves smoothly. Worked example: raw 0.05
    // gives 0.3, a 30% bar; raw 0.1 gives 0.6; anything from about 0.167 up is clamped to a full
    // bar.
    val level by animateFloatAsState(
        // The raw level is boosted and clamped to the bar's 0..1 range.
        targetValue = (inputLevel * 6f).coerceIn(0f, 1f),
        label = "mic-level",
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A faint rounded track of full width, which the level fill below is drawn inside.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.1f)),
        ) {
            // fillMaxWidth(level) sets the fill as a fraction of the track's width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(level)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(
                        if (inputLevel > 0.02f) {
                            IMakeColors.done
                        } else {
                            // Near-silent input.
                            IMakeColors.waiting
                        },
                    ),
            )
        }
        // Diagnostics are shown in small monospace text and clipped to two lines so that the rail
        // keeps a steady height.
        Text(
            diagnostics,
            color = IMakeColors.textTertiary,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 2,
        )
    }
}

/**
 * A round, clickable, centred container shared by the three call buttons. When it is disabled, the
 * background's alpha is replaced with 0.3 and clicks are switched off through clickable(enabled).
 */
@Composable
private fun CircleButton(
    size: Dp,
    background: Color,
    onClick: () -> Unit,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (enabled) background else background.copy(alpha = 0.3f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
