/*
 * Robolectric tests that drive MainActivity through the Screen helper and check both the shown
 * texts and what is saved in the ToneService.PREFS preferences that ToneService reads on each
 * start command. They cover the settings panel toggle, mode and interval sliders, frequency steps
 * with clamping and typed entry, the volume confirmation around five percent, and a second
 * activity showing the saved values.
 */
package com.quaderia.bluetoothka

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeepAliveAppTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from a freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screen = Screen(activity).apply { idle() }
    private val prefs = activity.getSharedPreferences(ToneService.PREFS, Context.MODE_PRIVATE)

    @Test
    fun startsWithTheMainScreen() {
        assertEquals(listOf("Keep Alive", "Prevent Bluetooth Sleep Mode", "OFF", "SETTINGS"), screen.texts())
    }

    @Test
    fun settingsButtonShowsAndHidesThePanel() {
        screen.click("SETTINGS")
        assertTrue("Mode: " in screen.texts())
        screen.click("SETTINGS")
        assertFalse("Mode: " in screen.texts())
    }

    @Test
    fun modeAndIntervalSlidersAreSaved() {
        screen.click("SETTINGS")
        assertFalse(screen.texts().any { it.startsWith("再生時間") })
        screen.click("INT")
        assertEquals("interval", prefs.getString("mode", null))
        // Slider indices count only visible sliders: in interval mode index 0 is the pulse slider
        // and 1 the interval slider, while in continuous mode index 1 is the volume slider.
        screen.slide(0, 2.5f)
        screen.slide(1, 30f)
        assertEquals(2.5f, prefs.getFloat("pulse", 0f), 0.001f)
        assertEquals(30f, prefs.getFloat("interval", 0f), 0.001f)
        assertTrue("再生時間 (Pulse): 2.5s" in screen.texts())
        assertTrue("休止間隔 (Wait): 30s" in screen.texts())
        screen.click("CONT")
        assertEquals("continuous", prefs.getString("mode", null))
        assertFalse(screen.texts().any { it.startsWith("再生時間") })
    }

    @Test
    fun frequencyStepsClampAndManualEntry() {
        screen.click("SETTINGS")
        screen.click("▶")
        assertEquals(2f, prefs.getFloat("freq", 0f))
        // From 2 Hz, three steps down give 1, 0 and then 0 again, so the lower bound is 0.
        repeat(3) { screen.click("◀") }
        assertEquals(0f, prefs.getFloat("freq", -1f))
        screen.click("周波数")
        screen.type("30000")
        screen.click("OK")
        // Typed 30000 is clamped to 24000, half of ToneService.RATE, and the next up step cannot
        // pass it.
        assertEquals(24000f, prefs.getFloat("freq", 0f))
        screen.click("▶")
        assertEquals(24000f, prefs.getFloat("freq", 0f))
        screen.click("周波数")
        screen.type("abc")
        screen.click("OK")
        // Unparsable input still closes the dialog and leaves the frequency at 24000.
        assertFalse("OK" in screen.texts())
        assertTrue("周波数 (Frequency): 24000Hz" in screen.texts())
    }

    @Test
    fun volumeAsksBeforeCrossingFivePercent() {
        screen.click("SETTINGS")
        // Index 1 is the second ▶, the volume step button, which adds 0.1 to the default 1.0.
        screen.click("▶", 1)
        assertEquals(1.1f, prefs.getFloat("vol", 0f), 0.001f)
        screen.click("音量")
        // 4.9 stays below five, so it is saved without a warning.
        screen.type("4.9")
        screen.click("OK")
        assertEquals(4.9f, prefs.getFloat("vol", 0f), 0.001f)
        // The button, the slider and typed values all ask; cancelling keeps the old volume
        screen.click("▶", 1)
        screen.click("キャンセル")
        screen.slide(1, 60f)
        screen.click("キャンセル")
        assertEquals(4.9f, prefs.getFloat("vol", 0f), 0.001f)
        assertTrue("音量 (Volume): 4.90%" in screen.texts())
        screen.click("音量")
        screen.type("50")
        screen.click("OK")
        assertTrue("騒音警告" in screen.texts())
        screen.click("実行")
        assertEquals(50f, prefs.getFloat("vol", 0f))
        // Above 5 no longer asks, nor does going back below it
        screen.click("▶", 1)
        assertEquals(50.1f, prefs.getFloat("vol", 0f), 0.001f)
        screen.slide(1, 3f)
        assertFalse("騒音警告" in screen.texts())
        assertEquals(3f, prefs.getFloat("vol", 0f))
    }

    @Test
    fun newActivityShowsSavedSettings() {
        screen.click("SETTINGS")
        screen.click("INT")
        screen.click("▶")
        screen.click("▶", 1)
        // Built after the changes, so it can only show them by reading the saved preferences;
        // pulse keeps its default 1.0s.
        val again = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        again.idle()
        again.click("SETTINGS")
        val texts = again.texts()
        assertTrue("周波数 (Frequency): 2Hz" in texts)
        assertTrue("音量 (Volume): 1.10%" in texts)
        assertTrue("再生時間 (Pulse): 1.0s" in texts)
    }
}
