/*
 * Draws the settings screen for a keep-alive tone and connects it to a start/stop service.
 * KeepAliveApp keeps each setting in Compose state, seeded from SharedPreferences. Whenever a
 * change is committed, it writes all five keys back together and then calls onSettingsChanged.
 * MainActivity owns the ON/OFF flag and starts or stops ToneService from onToggle. It sends a
 * fresh start command after a settings change, but only while the service is running. A volume
 * rise from below 5 to 5 or above is held back until the warning dialog is accepted.
 */
package com.quaderia.bluetoothka

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller supplies the running flag and reacts through the two callbacks, while every tone
 * setting lives in local state here. prefs is where each committed change is written before
 * onSettingsChanged fires.
 */
@Composable
fun KeepAliveApp(
    prefs: SharedPreferences,
    isRunning: Boolean,
    onToggle: (Boolean) -> Unit,
    onSettingsChanged: () -> Unit
) {
    // remember has no key, so prefs are read only on first composition and later outside writes to
    // these keys are not picked up. The elvis fallback covers getString returning null. Defaults
    // are continuous mode, frequency 1, volume 1, a 1 s pulse and a 10 s wait.
    var mode by remember { mutableStateOf(prefs.getString("mode", "continuous") ?: "continuous") }
    var frequency by remember { mutableStateOf(prefs.getFloat("freq", 1.0f)) }
    var volume by remember { mutableStateOf(prefs.getFloat("vol", 1.0f)) }
    var pulseDur by remember { mutableStateOf(prefs.getFloat("pulse", 1.0f)) }
    var intervalDur by remember { mutableStateOf(prefs.getFloat("interval", 10.0f)) }
    // The open or closed state of the settings panel is not persisted, so the panel starts closed
    // on each new composition.
    var showSettings by remember { mutableStateOf(false) }

    // The text buffer is refilled from the current frequency each time the label is tapped, so
    // text typed into a cancelled dialog is discarded.
    var showFreqDialog by remember { mutableStateOf(false) }
    var freqInputText by remember { mutableStateOf("") }

    var showVolDialog by remember { mutableStateOf(false) }
    var volInputText by remember { mutableStateOf("") }

    // pendingVolume holds the requested level while the noise warning is open. volume takes it
    // only when the user confirms.
    var showNoiseWarning by remember { mutableStateOf(false) }
    var pendingVolume by remember { mutableStateOf(0.0f) }

    // Raising the volume from below 5 to 5 or above asks for confirmation first
    fun requestVolumeChange(newVol: Float) {
        // The threshold is checked against the stored value, not the volume state. A drag has
        // already written the new value into volume before onValueChangeFinished calls here.
        // Example: stored 4.95 and the right arrow asks for 5.05, so 5.05 is parked in
        // pendingVolume, the slider snaps back to 4.95 and the warning opens. From a stored 6.0
        // the same request saves at once.
        val oldVol = prefs.getFloat("vol", 1.0f)
        if (newVol >= 5.0f && oldVol < 5.0f) {
            pendingVolume = newVol
            volume = oldVol
            showNoiseWarning = true
        } else {
            volume = newVol
            // apply updates the in-memory preferences at once and writes to disk in the
            // background. A reader in the same process therefore sees the new values by the time
            // onSettingsChanged runs.
            prefs.edit().putString("mode", mode).putFloat("freq", frequency).putFloat("vol", volume).putFloat("pulse", pulseDur).putFloat("interval", intervalDur).apply()
            onSettingsChanged()
        }
    }

    // Writes every setting from current state, not just the one that changed, then notifies.
    // Callers assign the state first so the new value is included.
    fun savePrefs() {
        prefs.edit().putString("mode", mode).putFloat("freq", frequency).putFloat("vol", volume).putFloat("pulse", pulseDur).putFloat("interval", intervalDur).apply()
        onSettingsChanged()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF1E1B4B), Color(0xFF0F172A))
                )
            )
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF1E293B).copy(alpha = 0.7f))
                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(24.dp))
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "Keep Alive",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Prevent Bluetooth Sleep Mode",
                color = Color(0xFF94A3B8),
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(40.dp))

            // The click passes the inverse of the caller's flag, and the ring and label colours
            // follow isRunning. The display therefore changes only after the caller updates that
            // flag.
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Color(0xFF1E293B), Color(0xFF0F172A))))
                    .border(
                        width = if (isRunning) 2.dp else 1.dp,
                        color = if (isRunning) Color(0xFF10B981) else Color(0xFF94A3B8),
                        shape = CircleShape
                    )
                    .clickable { onToggle(!isRunning) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isRunning) "ON" else "OFF",
                    color = if (isRunning) Color(0xFF10B981) else Color(0xFF94A3B8),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(30.dp))

            Button(
                onClick = { showSettings = !showSettings },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
            ) {
                Text("SETTINGS", color = Color(0xFF10B981))
            }

            // Settings controls are composed only while the panel is open. Their state is held
            // above, so closing the panel loses nothing.
            if (showSettings) {
                Spacer(modifier = Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Mode: ", color = Color.White)
                    Spacer(modifier = Modifier.width(8.dp))
                    // Each mode button sets the mode and saves immediately. The selected button is
                    // highlighted by comparing the mode string.
                    Button(
                        onClick = { mode = "continuous"; savePrefs() },
                        colors = ButtonDefaults.buttonColors(containerColor = if(mode == "continuous") Color(0xFF3B82F6) else Color.DarkGray)
                    ) { Text("CONT", fontSize = 10.sp) }
                    Spacer(modifier = Modifier.width(8.dp))
                    Button(
                        onClick = { mode = "interval"; savePrefs() },
                        colors = ButtonDefaults.buttonColors(containerColor = if(mode == "interval") Color(0xFF3B82F6) else Color.DarkGray)
                    ) { Text("INT", fontSize = 10.sp) }
                }
                // The pulse and wait sliders appear only in interval mode, but their values are
                // saved on every commit in either mode.
                if (mode == "interval") {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("再生時間 (Pulse): ${"%.1f".format(pulseDur)}s", color = Color(0xFF94A3B8))
                    // onValueChange only moves local state. Saving and notifying wait for
                    // onValueChangeFinished, so a drag triggers one save rather than one per
                    // movement.
                    Slider(
                        value = pulseDur, onValueChange = { pulseDur = it }, valueRange = 0.1f..10.0f,
                        steps = 0,
                        onValueChangeFinished = { savePrefs() }
                    )
                    // toInt truncates, so 59.9 s shows as 59 s while 59.9 is the value that gets
                    // saved.
                    Text("休止間隔 (Wait): ${intervalDur.toInt()}s", color = Color(0xFF94A3B8))
                    Slider(
                        value = intervalDur, onValueChange = { intervalDur = it }, valueRange = 1f..120f,
                        steps = 0,
                        onValueChangeFinished = { savePrefs() }
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // Tapping the label opens the manual entry dialog seeded with the truncated
                // frequency, so 440.7 pre-fills 440.
                Text("周波数 (Frequency): ${frequency.toInt()}Hz", color = Color(0xFF94A3B8), modifier = Modifier.clickable { freqInputText = frequency.toInt().toString(); showFreqDialog = true }.padding(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Arrow steps are 1, clamped to the slider range: 0.4 - 1 gives 0 and 23999.6
                    // + 1 gives 24000.
                    TextButton(onClick = { frequency = (frequency - 1f).coerceAtLeast(0f); savePrefs() }) { Text("◀") }
                    Slider(
                        value = frequency,
                        onValueChange = { frequency = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 0f..24000f,
                        steps = 0,
                        onValueChangeFinished = { savePrefs() }
                    )
                    TextButton(onClick = { frequency = (frequency + 1f).coerceAtMost(24000f); savePrefs() }) { Text("▶") }
                }

                Spacer(modifier = Modifier.height(16.dp))
                // Volume is shown with two decimals on a 0 to 100 scale. The dialog buffer is
                // seeded with the same two-decimal text.
                Text("音量 (Volume): ${"%.2f".format(volume)}%", color = Color(0xFF94A3B8), modifier = Modifier.clickable { volInputText = "%.2f".format(volume); showVolDialog = true }.padding(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The volume arrows go through requestVolumeChange rather than savePrefs, so
                    // stepping by 0.1 across 5 still raises the warning.
                    TextButton(onClick = { requestVolumeChange((volume - 0.1f).coerceAtLeast(0f)) }) { Text("◀") }
                    // Dragging sets volume live, and the check runs once at release. If the
                    // warning opens, the slider snaps back to the stored value.
                    Slider(
                        value = volume,
                        onValueChange = { volume = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 0f..100f,
                        steps = 0,
                        onValueChangeFinished = { requestVolumeChange(volume) }
                    )
                    TextButton(onClick = { requestVolumeChange((volume + 0.1f).coerceAtMost(100f)) }) { Text("▶") }
                }
            }
        }

        if (showFreqDialog) {
            AlertDialog(
                onDismissRequest = { showFreqDialog = false },
                title = { Text("周波数を手動入力") },
                text = {
                    OutlinedTextField(
                        value = freqInputText,
                        onValueChange = { freqInputText = it },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        label = { Text("0 - 24000 Hz") },
                        singleLine = true
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        val f = freqInputText.toFloatOrNull()
                        if (f != null) {
                            // Input that does not parse, such as an empty field, leaves frequency
                            // untouched and still closes the dialog. A number outside the range is
                            // clamped, so 30000 becomes 24000.
                            frequency = f.coerceIn(0f, 24000f)
                            savePrefs()
                        }
                        showFreqDialog = false
                    }) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { showFreqDialog = false }) { Text("キャンセル") }
                }
            )
        }

        if (showVolDialog) {
            AlertDialog(
                onDismissRequest = { showVolDialog = false },
                title = { Text("音量を手動入力") },
                text = {
                    OutlinedTextField(
                        value = volInputText,
                        onValueChange = { volInputText = it },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        label = { Text("0.00 - 100.00 %") },
                        singleLine = true
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        val f = volInputText.toFloatOrNull()
                        if (f != null) {
                            // The typed value is clamped before the gate, so 150 becomes 100. From
                            // a stored value below 5, this opens the noise warning as this dialog
                            // closes.
                            requestVolumeChange(f.coerceIn(0f, 100f))
                        }
                        showVolDialog = false
                    }) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { showVolDialog = false }) { Text("キャンセル") }
                }
            )
        }

        // Confirming applies pendingVolume and saves it directly, bypassing the gate. Dismissing
        // or cancelling leaves volume at the stored value that requestVolumeChange already
        // restored.
        if (showNoiseWarning) {
            AlertDialog(
                onDismissRequest = { showNoiseWarning = false },
                title = { Text(text = "騒音警告") },
                text = {
                    Text(text = "5%以上の鉛直レベルで長時間動作させ続けると、イヤホンに強い鉛直周波音が発生し続けるため、周囲の人間にとって耳障りな騒音に感じられる可能性があります。長時間使用は非推奨です。")
                },
                confirmButton = {
                    TextButton(onClick = {
                        volume = pendingVolume
                        savePrefs()
                        showNoiseWarning = false
                    }) {
                        Text("実行")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showNoiseWarning = false }) {
                        Text("キャンセル")
                    }
                }
            )
        }
    }
}

// The app's one screen. Holds the ON/OFF state that KeepAliveApp shows and runs ToneService by it.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The file name comes from ToneService.PREFS, so this screen and the service class refer
        // to one preferences file.
        val prefs = getSharedPreferences(ToneService.PREFS, MODE_PRIVATE)
        // One explicit intent is reused for start, stop and the settings refresh.
        val tone = Intent(this, ToneService::class.java)
        setContent {
            // Seeded from ToneService.running when content is first composed. Within that
            // composition, only onToggle changes it.
            var isRunning by remember { mutableStateOf(ToneService.running) }
            // Turning on uses startForegroundService. The refresh uses plain startService and is
            // sent only while isRunning is true.
            KeepAliveApp(
                prefs = prefs,
                isRunning = isRunning,
                onToggle = { on ->
                    if (on) startForegroundService(tone) else stopService(tone)
                    isRunning = on
                },
                // A start command to the running service makes it read the settings again
                onSettingsChanged = { if (isRunning) startService(tone) }
            )
        }
    }
}
