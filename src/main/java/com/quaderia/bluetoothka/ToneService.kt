package com.quaderia.bluetoothka

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.IBinder
import kotlin.math.PI
import kotlin.math.sin

// Foreground service that plays the keep-alive tone while the app is ON. Each start command reads
// the settings that KeepAliveApp saves, so a running tone follows every change.
class ToneService : Service() {
    companion object {
        const val PREFS = "settings"
        const val RATE = 48000

        // True while the tone plays, so that a new MainActivity shows ON
        @Volatile
        var running = false
            private set
    }

    @Volatile private var mode = "continuous"
    @Volatile private var frequency = 1.0f
    @Volatile private var volume = 1.0f
    @Volatile private var pulseDur = 1.0f
    @Volatile private var intervalDur = 10.0f
    private var player: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Same keys and defaults as KeepAliveApp
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        mode = prefs.getString("mode", "continuous") ?: "continuous"
        frequency = prefs.getFloat("freq", 1.0f)
        volume = prefs.getFloat("vol", 1.0f)
        pulseDur = prefs.getFloat("pulse", 1.0f)
        intervalDur = prefs.getFloat("interval", 10.0f)
        if (player == null) {
            val name = getString(R.string.app_name)
            getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel("tone", name, NotificationManager.IMPORTANCE_LOW))
            startForeground(1, Notification.Builder(this, "tone").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(name).build())
            running = true
            player = Thread(::play).apply { start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        player?.join()
        player = null
    }

    // Writes 16-bit mono PCM in 20 ms chunks: a sine of `frequency` Hz at `volume` % of full scale,
    // without a break, or in interval mode pulseDur seconds of it, then intervalDur seconds of silence.
    private fun play() {
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))
            .build()
        track.play()
        val chunk = ByteArray(RATE / 50 * 2)
        var phase = 0.0
        var sample = 0L // samples since the tone last began
        while (running) {
            val pulses = mode == "interval"
            val toneSamples = (pulseDur * RATE).toLong()
            val cycle = toneSamples + (intervalDur * RATE).toLong()
            val step = 2 * PI * frequency / RATE
            val amplitude = volume / 100 * Short.MAX_VALUE
            for (i in 0 until chunk.size / 2) {
                if (pulses && sample >= cycle) sample = 0
                if (sample == 0L) phase = 0.0
                val value = if (!pulses || sample < toneSamples) (sin(phase) * amplitude).toInt() else 0
                sample++
                phase = (phase + step) % (2 * PI)
                chunk[2 * i] = value.toByte()
                chunk[2 * i + 1] = (value shr 8).toByte()
            }
            track.write(chunk, 0, chunk.size)
        }
        track.stop()
        track.release()
    }
}
