/*
 * Draws the single main screen of the VPN app from one state snapshot that the view model
 * publishes, and routes every user action back through view model methods. The view model owns all
 * persistent data: profiles, credentials, the checkboxes, busy and connection status, the message,
 * and the notification. Only the password visibility and the dropdown's open flag are kept
 * locally. Most inputs and actions are disabled while state.isBusy is true. The server list dialog
 * and the notification dialog are drawn last in the root Box, so they appear on top of the form.
 */
package com.torrolio.vpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torrolio.vpn.R
import com.torrolio.vpn.data.PingHelper
import com.torrolio.vpn.data.VpnUiStatus
import com.torrolio.vpn.ui.theme.amber
import com.torrolio.vpn.ui.theme.connected
import com.torrolio.vpn.ui.theme.disconnected
import com.torrolio.vpn.ui.theme.glass
import com.torrolio.vpn.ui.theme.ink
import com.torrolio.vpn.ui.theme.muted
import com.torrolio.vpn.ui.theme.stroke
import com.torrolio.vpn.ui.theme.teal

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(viewModel: MainViewModel) {
    // collectAsState makes this composable recompose on each new state the view model emits, so
    // every read of state below comes from the same snapshot within one pass.
    val state by viewModel.state.collectAsState()
    // These two flags live only in the composition through remember, not in the view model. They
    // survive recomposition but reset when the composition is recreated.
    var showPassword by remember { mutableStateOf(false) }
    var serverExpanded by remember { mutableStateOf(false) }

    // Children of this Box are stacked in order: the background image, the darkening overlay, the
    // scrollable form, and then any open dialog, so each later child draws over the earlier ones.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.game_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Darkening overlay so the content stays readable over the background image
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0x99040C12),
                            Color(0x66040C12),
                            Color(0x99040C12),
                        ),
                    ),
                ),
        )
        // verticalScroll comes before padding, so the padding scrolls with the content instead of
        // staying fixed around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header's sync action calls the same viewModel.sync(true) as the refresh button
            // inside the card, so both give the same result.
            HeaderRow(
                panelConnected = state.panelConnected,
                onSync = { viewModel.sync(true) },
                busy = state.isBusy,
            )

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "NORTHWIND",
                    color = ink,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                )
                Text(
                    text = "internet & network solution",
                    color = teal,
                    fontSize = 12.sp,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // livePingMs is passed on every state, but StatusPill only shows it when the
                // status is CONNECTED.
                StatusPill(
                    status = state.vpnStatus,
                    livePingMs = state.liveTunnelPingMs,
                )
            }

            // GlassCard stacks everything in this lambda vertically inside one padded, bordered
            // panel.
            GlassCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "پیکربندی",
                        color = muted,
                        fontSize = 13.sp,
                    )
                    // Disabled while busy, like the other inputs, so a second sync cannot start
                    // while an operation is running.
                    IconButton(
                        onClick = { viewModel.sync(true) },
                        enabled = !state.isBusy,
                    ) {
                        Text("⟳", color = ink, fontSize = 18.sp)
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "انتخاب سرور",
                    color = muted,
                    fontSize = 13.sp,
                )
                Spacer(modifier = Modifier.height(6.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // weight(1f) lets the dropdown take all the row width left after the
                    // fixed-width server list button.
                    ExposedDropdownMenuBox(
                        expanded = serverExpanded,
                        onExpandedChange = { expanded ->
                            // The menu cannot be opened while an operation is running
                            serverExpanded = !state.isBusy && expanded
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        // Falls back to the first profile when selectedIndex is out of
                        // range, and is null only when profiles is empty, which leaves the field
                        // showing an empty string.
                        val selectedProfile = state.profiles
                            .getOrNull(state.selectedIndex)
                            ?: state.profiles.firstOrNull()
                        // The field is read-only and ignores edits; its text comes only from
                        // selectedProfile. menuAnchor ties its position and taps to the dropdown
                        // box.
                        OutlinedTextField(
                            value = selectedProfile?.displayLabel().orEmpty(),
                            onValueChange = {},
                            readOnly = true,
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Start),
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = serverExpanded)
                            },
                            colors = fieldColors(),
                        )
                        // This call resolves through the ExposedDropdownMenuBox scope, which is
                        // why it needs no import of its own.
                        ExposedDropdownMenu(
                            expanded = serverExpanded,
                            onDismissRequest = { serverExpanded = false },
                        ) {
                            // The index passed to selectServer is the position in state.profiles,
                            // the same list selectedIndex is read against above, so both
                            // must keep the same ordering.
                            state.profiles.forEachIndexed { index, profile ->
                                androidx.compose.material3.DropdownMenuItem(
                                    text = { Text(profile.displayLabel(), color = ink) },
                                    onClick = {
                                        viewModel.selectServer(index)
                                        serverExpanded = false
                                    },
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // This does not open a dialog directly. It asks the view model to set
                    // showServerList, and the dialog further down appears on the next state.
                    OutlinedButton(
                        onClick = { viewModel.toggleServerList(true) },
                        enabled = !state.isBusy,
                        border = BorderStroke(1.dp, stroke),
                    ) {
                        Text("لیست سرورها", color = ink, fontSize = 12.sp)
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                // Controlled field: each keystroke goes to updateUsername, and the text shown is
                // whatever state.username holds afterwards, so if the view model ignores an
                // update, the field does not change.
                OutlinedTextField(
                    value = state.username,
                    onValueChange = viewModel::updateUsername,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("نام کاربری") },
                    enabled = !state.isBusy,
                    singleLine = true,
                    colors = fieldColors(),
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Also controlled through the view model. Only the masking depends on the local
                // showPassword flag.
                OutlinedTextField(
                    value = state.password,
                    onValueChange = viewModel::updatePassword,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("رمز عبور") },
                    enabled = !state.isBusy,
                    trailingIcon = {
                        TextButton(onClick = { showPassword = !showPassword }) {
                            // The trailing button flips showPassword, which switches the visual
                            // transformation below. The stored value stays the same either way.
                            Text(if (showPassword) "پنهان" else "نمایش", color = teal)
                        }
                    },
                    visualTransformation = if (showPassword) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    singleLine = true,
                    colors = fieldColors(),
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The checked value comes from state and is changed only by updateRemember, so
                    // the box shows what the view model stores.
                    Checkbox(
                        checked = state.rememberPassword,
                        onCheckedChange = viewModel::updateRemember,
                        enabled = !state.isBusy,
                        colors = CheckboxDefaults.colors(checkedColor = teal),
                    )
                    Text(
                        text = "ذخیره رمز روی این دستگاه",
                        color = ink,
                        fontSize = 13.sp,
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Same pattern as the checkbox above, bound to hotspotOverVpn through
                    // updateHotspotOverVpn.
                    Checkbox(
                        checked = state.hotspotOverVpn,
                        onCheckedChange = viewModel::updateHotspotOverVpn,
                        enabled = !state.isBusy,
                        colors = CheckboxDefaults.colors(checkedColor = teal),
                    )
                    Text(
                        text = "هات\u200cاسپات از طریق VPN (اشتراک اینترنت امن)",
                        color = ink,
                        fontSize = 13.sp,
                    )
                }
                // A blank message removes both the spacer and the text, so no empty gap is left in
                // the card.
                if (state.message.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = state.message, color = muted, fontSize = 13.sp)
                }

                Spacer(modifier = Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Passed as a method reference, so the save action reads the username,
                    // password and selection from the view model's own state, not from values
                    // captured here.
                    OutlinedButton(
                        onClick = viewModel::saveProfile,
                        modifier = Modifier.weight(1f),
                        enabled = !state.isBusy,
                        border = BorderStroke(1.dp, amber),
                    ) {
                        Text(
                            text = "ذخیره",
                            color = amber,
                            maxLines = 1,
                            softWrap = false,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Only DISCONNECTED calls connect(). CONNECTING and CONNECTED both call
                    // disconnect(), so a tap during CONNECTING cancels the attempt, which matches
                    // the label chosen below.
                    Button(
                        onClick = { if (state.vpnStatus == VpnUiStatus.DISCONNECTED) viewModel.connect() else viewModel.disconnect() },
                        modifier = Modifier.weight(1f),
                        enabled = !state.isBusy,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = teal,
                            contentColor = Color.Black,
                        ),
                    ) {
                        // isBusy is checked first, so the placeholder wins over any status label.
                        // The button is also disabled while busy, so this label only ever shows on
                        // a disabled button.
                        when {
                            state.isBusy -> Text("…", fontWeight = FontWeight.Bold)
                            state.vpnStatus == VpnUiStatus.CONNECTED ->
                                Text("قطع اتصال", fontWeight = FontWeight.Bold)
                            state.vpnStatus == VpnUiStatus.CONNECTING ->
                                Text("قطع", fontWeight = FontWeight.Bold)
                            else -> Text("اتصال", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // Visibility depends only on state.showServerList. Closing through dismiss, the close
        // button or a selection always goes through toggleServerList(false).
        if (state.showServerList) {
            AlertDialog(
                onDismissRequest = { viewModel.toggleServerList(false) },
                confirmButton = {
                    TextButton(onClick = { viewModel.toggleServerList(false) }) {
                        Text("بستن")
                    }
                },
                title = { Text("لیست سرورها") },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Same indexing as the dropdown: the index is the position in
                        // state.profiles, and after selectServer(index) the list is closed with a
                        // second call.
                        state.profiles.forEachIndexed { index, profile ->
                            TextButton(
                                onClick = {
                                    viewModel.selectServer(index)
                                    viewModel.toggleServerList(false)
                                },
                            ) {
                                Text(
                                    text = profile.displayLabel(),
                                    color = ink,
                                    textAlign = TextAlign.Start,
                                )
                            }
                        }
                    }
                },
            )
        }

        // A non-null notification shows the dialog. A tap outside or on the button calls
        // dismissNotification, and the dialog closes only once that makes notification null in a
        // later state.
        state.notification?.let { note ->
            AlertDialog(
                onDismissRequest = viewModel::dismissNotification,
                confirmButton = {
                    Button(onClick = viewModel::dismissNotification) { Text("باشه") }
                },
                title = { Text("اطلاعیه مهم") },
                text = { Text(note.text) },
            )
        }
    }
}

/**
 * Receives plain values and a callback, not the view model, so it only redraws when those
 * arguments change and has no view model dependency of its own.
 */
@Composable
private fun HeaderRow(
    panelConnected: Boolean,
    onSync: () -> Unit,
    busy: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The image is clipped to rounded corners after it is sized to 48 dp, so the rounding
            // applies to the final square.
            Image(
                painter = painterResource(R.drawable.torrolio_game_icon),
                contentDescription = "NORTHWIND",
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                Text(
                    text = "NORTHWIND VPN",
                    color = ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // One boolean drives both the label and the colour: true gives the connected
                // colour, and false gives the disconnected colour.
                Text(
                    text = if (panelConnected) "پنل: متصل" else "پنل: قطع",
                    color = if (panelConnected) connected else disconnected,
                    fontSize = 12.sp,
                )
            }
        }
        // Disabled while busy, using the flag passed by the caller, which keeps it in step with
        // the card's refresh button.
        IconButton(onClick = onSync, enabled = !busy) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(glass),
                contentAlignment = Alignment.Center,
            ) {
                Text("⟳", color = teal, fontSize = 18.sp)
            }
        }
    }
}

/**
 * Public and stateless. livePingMs defaults to null and is only read for the CONNECTED label, so
 * callers showing other states can leave it out.
 */
@Composable
fun StatusPill(
    status: VpnUiStatus,
    livePingMs: Int? = null,
) {
    // These when expressions have no else branch, so a new VpnUiStatus value will not compile
    // until it gets a colour here and a label below.
    val dotColor = when (status) {
        VpnUiStatus.CONNECTED -> connected
        VpnUiStatus.CONNECTING -> amber
        VpnUiStatus.DISCONNECTED -> disconnected
    }
    // The border reuses the dot colour at a lower opacity: 0.28 for DISCONNECTED and 0.35 for the
    // other two states.
    val borderColor = dotColor.copy(alpha = if (status == VpnUiStatus.DISCONNECTED) 0.28f else 0.35f)
    val label = when (status) {
        // Only this branch formats the ping. Its text is whatever PingHelper.formatPing returns
        // for the value given, including null.
        VpnUiStatus.CONNECTED -> "وضعیت: متصل (${PingHelper.formatPing(livePingMs)})"
        VpnUiStatus.CONNECTING -> "وضعیت: در حال اتصال…"
        VpnUiStatus.DISCONNECTED -> "وضعیت: قطع"
    }
    // The corner radius is far larger than half the pill's height, so Compose clamps it and the
    // ends come out fully round. Background and border use the same shape, and padding comes last
    // so it sits inside the border.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(glass)
            .border(1.dp, borderColor, RoundedCornerShape(999.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(dotColor),
        )
        Text(
            text = label,
            color = ink,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The content lambda has no ColumnScope receiver, so callers cannot use Column-only modifiers on
 * its children, but they are still laid out vertically by this Column.
 */
@Composable
private fun GlassCard(content: @Composable () -> Unit) {
    // Clip comes before background, so the glass fill follows the rounded shape. The border then
    // uses the same 20 dp shape, so it lines up with the fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(glass)
            .border(1.dp, stroke, RoundedCornerShape(20.dp))
            .padding(16.dp),
    ) {
        content()
    }
}

/**
 * Composable because OutlinedTextFieldDefaults.colors is composable. It is called again for each
 * of the three text fields on each recomposition, so all of them use the same palette.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ink,
    unfocusedTextColor = ink,
    focusedBorderColor = teal,
    unfocusedBorderColor = stroke,
    focusedLabelColor = teal,
    unfocusedLabelColor = muted,
    cursorColor = teal,
)
