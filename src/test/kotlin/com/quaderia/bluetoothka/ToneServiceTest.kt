/*
 * Robolectric tests that start ToneService from the ON button and check the PCM it writes to
 * AudioTrack, captured by a ShadowAudioTrack data listener. A test first calls record to set how
 * much to keep, then startTone, then samples, which waits for the player thread to fill the
 * buffer; frequency and peak then measure the result. Access to pcm is synchronized because the
 * listener runs on the service's player thread.
 */
package com.quaderia.bluetoothka

import android.content.Context
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class ToneServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(ToneService.PREFS, Context.MODE_PRIVATE)
    private val pcm = ByteArrayOutputStream()
    /**
     * Byte count to keep; the listener appends whole chunks until it reaches this, so pcm may
     * overrun by part of a chunk and later writes are dropped.
     */
    private var wanted = 0
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        synchronized(pcm) { if (pcm.size() < wanted) pcm.write(data) }
    }
    private var service: ServiceController<ToneService>? = null

    @Before
    fun listen() = ShadowAudioTrack.addAudioDataListener(listener)

    @After
    fun stop() {
        // onDestroy joins the player thread, so no tone outlives the test.
        service?.destroy()
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    // Keeps the next `seconds` of PCM that the tone writes
    private fun record(seconds: Double) = synchronized(pcm) {
        pcm.reset()
        // 0.5 s gives 24000 samples, so 48000 bytes.
        wanted = (seconds * ToneService.RATE).toInt() * 2
    }

    private fun samples(from: Int = 0): ShortArray {
        val end = System.currentTimeMillis() + 20_000
        while (synchronized(pcm) { pcm.size() } < wanted && System.currentTimeMillis() < end) Thread.sleep(5)
        // Little-endian matches the low-byte-first order ToneService writes; only the first wanted
        // bytes are read, and from skips leading samples.
        val all = synchronized(pcm) { ByteBuffer.wrap(pcm.toByteArray(), 0, wanted) }.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(all.remaining() - from).also { all.position(from); all.get(it) }
    }

    // Hz, from the first and last upward zero crossings
    private fun frequency(s: ShortArray): Double {
        // Each crossing is placed between the two samples by linear interpolation, and the count
        // of full periods over their span gives Hz: at 1000 Hz, crossings lie 48 samples apart, so
        // 499 periods over 23952 samples times 48000 gives 1000.
        val ups = (1 until s.size).filter { s[it - 1] < 0 && s[it] >= 0 }.map { it - s[it] / (s[it] - s[it - 1].toDouble()) }
        return (ups.size - 1) * ToneService.RATE / (ups.last() - ups.first())
    }

    // Percent of full scale
    private fun peak(s: ShortArray) = s.maxOf { abs(it.toInt()) } * 100.0 / Short.MAX_VALUE

    /**
     * Pulse 0.5 s and interval 1 s make an interval cycle of 24000 tone samples plus 48000 silent
     * ones.
     */
    private fun settings(mode: String, freq: Float, vol: Float) =
        prefs.edit().putString("mode", mode).putFloat("freq", freq).putFloat("vol", vol).putFloat("pulse", 0.5f).putFloat("interval", 1f).apply()

    // Taps the circle and runs the service that it starts
    private fun startTone(): Screen {
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.idle()
        screen.click("OFF")
        // Robolectric records the start intent without running the service, so the test builds the
        // service from that intent and sends its start command itself.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ToneService::class.java.name, intent.component!!.className)
        service = Robolectric.buildService(ToneService::class.java, intent).create().startCommand(0, 1)
        return screen
    }

    @Test
    fun onPlaysTheSavedToneAndOffStopsIt() {
        for ((freq, vol) in listOf(1000f to 10f, 440f to 3f)) {
            settings("continuous", freq, vol)
            record(0.5)
            val screen = startTone()
            val tone = samples()
            assertEquals(freq.toDouble(), frequency(tone), 0.1)
            assertEquals(vol.toDouble(), peak(tone), 0.01)
            assertTrue("ON" in screen.texts())
            // A new activity shows ON only through ToneService.running.
            assertTrue("ON" in Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { idle() }.texts())
            screen.click("ON")
            assertEquals(ToneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            service!!.destroy()
            service = null
            assertTrue("OFF" in screen.texts())
        }
    }

    @Test
    fun intervalModePlaysPulsesBetweenSilences() {
        settings("interval", 1000f, 10f)
        record(2.0)
        startTone()
        val pcm = samples()
        // 0.5 s of tone, 1 s of silence, then the same tone again
        for (window in 0 until 24000 step 480) {
            assertEquals(10.0, peak(pcm.sliceArray(window until window + 480)), 0.01)
        }
        assertTrue((24000 until 72000).all { pcm[it] == 0.toShort() })
        // The phase resets to 0 when each cycle restarts at sample 72000, so the second pulse
        // matches the first sample for sample.
        assertTrue(pcm.sliceArray(72000 until 96000).contentEquals(pcm.sliceArray(0 until 24000)))
    }

    @Test
    fun changesOnTheScreenReachThePlayingTone() {
        settings("continuous", 1000f, 3f)
        record(0.5)
        val screen = startTone()
        samples()
        screen.click("SETTINGS")
        screen.click("▶")
        screen.click("▶", 1)
        // Each change started the service again; passing both queued intents to onStartCommand
        // makes the running service re-read the preferences.
        repeat(2) { service!!.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2) }
        // The first chunk may have been made before the change
        record(0.52)
        // 0.52 s minus 960 samples, one 20 ms chunk, leaves 0.5 s of the changed tone: 1000 Hz
        // plus one step, 3 percent plus 0.1.
        val tone = samples(960)
        assertEquals(1001.0, frequency(tone), 0.1)
        assertEquals(3.1, peak(tone), 0.01)
    }
}
