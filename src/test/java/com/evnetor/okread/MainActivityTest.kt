/*
 * Drives MainActivity through Robolectric against a shadowed TextToSpeech. Each test first
 * registers fake engine services and available locales, then starts the activity and answers the
 * engine's init callback by hand. It then drains the main looper so that posted work runs.
 * Assertions read the shadow's spoken texts, language, stop and shutdown flags, plus the latest
 * toast, dialog and started intent. Engines and locales must be registered before start, because
 * start is what triggers initialisation.
 */
package com.evnetor.okread

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val GOOGLE = "com.google.android.tts"
    private val US = Locale("en", "US", "x")

    /**
     * Publishes a service that answers the TTS service intent in the default category, so engine
     * lookups find it. Its label "<package> engine" is the text the success toast is expected to
     * contain. When isDefault is set, the package also becomes the system default synthesizer.
     */
    private fun installEngine(packageName: String, isDefault: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        val service = ServiceInfo()
        service.packageName = packageName
        service.name = "$packageName.Service"
        service.nonLocalizedLabel = "$packageName engine"
        val packageManager = shadowOf(context.packageManager)
        packageManager.addOrUpdateService(service)
        val filter = IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        packageManager.addIntentFilterForService(ComponentName(packageName, service.name), filter)
        if (isDefault) Settings.Secure.putString(context.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH, packageName)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the most recently created TextToSpeech, which is the activity's engine when a single
     * activity is under test.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** Starts MainActivity as Android does and answers its engine's start with the status. */
    private fun start(status: Int = TextToSpeech.SUCCESS): MainActivity {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // The init listener is invoked directly with the chosen status, and idle then lets the
        // resulting toasts, dialogs or button changes take effect.
        tts().onInitListener.onInit(status)
        idle()
        return activity
    }

    private fun startReady(): MainActivity {
        installEngine(GOOGLE, true)
        ShadowTextToSpeech.addLanguageAvailability(US)
        return start()
    }

    private fun MainActivity.readButton() = findViewById<Button>(R.id.read)!!

    private fun MainActivity.read(text: String) {
        findViewById<EditText>(R.id.text)!!.setText(text)
        readButton().performClick()
    }

    private fun pressPositive(activity: MainActivity): Intent {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Taking the next started activity consumes it, so each press yields the intent that this
        // press launched.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun defaultGoogleEngineWithEnglishEnablesReading() {
        val activity = startReady()
        assertEquals("语音朗读初始化成功！\r\n当前文字转语音引擎为$GOOGLE engine", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.readButton().isEnabled)
    }

    @Test
    fun googleEngineNotDefaultAsksToChangeSettings() {
        installEngine(GOOGLE, false)
        installEngine("com.example.tts", true)
        ShadowTextToSpeech.addLanguageAvailability(US)
        val activity = start()
        assertFalse(activity.readButton().isEnabled)
        assertEquals("com.android.settings.TTS_SETTINGS", pressPositive(activity).action)
    }

    @Test
    fun missingGoogleEngineOrFailedStartAsksToInstall() {
        installEngine("com.example.tts", true)
        ShadowTextToSpeech.addLanguageAvailability(US)
        val activity = start()
        assertFalse(activity.readButton().isEnabled)
        val intent = pressPositive(activity)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=$GOOGLE", intent.dataString)
        // A second activity whose engine reports ERROR also leads to the install dialog, and
        // pressing its button opens the same store link.
        assertEquals(intent.dataString, pressPositive(start(TextToSpeech.ERROR)).dataString)
    }

    @Test
    fun defaultGoogleEngineWithoutEnglishShowsNothing() {
        installEngine(GOOGLE, true)
        val activity = start()
        assertFalse(activity.readButton().isEnabled)
        // With no English locale registered, start shows neither a toast nor a dialog, and the
        // button stays disabled.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun readsEachLineInOrderWithItsLanguage() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("zh", "CN", "x"))
        val activity = startReady()
        activity.read(" ")
        // A blank-only text queues nothing, so nothing is spoken.
        assertNull(tts().lastSpokenText)
        activity.read("Hello world\n \n你好，世界")
        // Before the looper drains, only the first line has been spoken. Draining it lets the next
        // line, the Chinese one, be spoken in the Chinese locale.
        assertEquals(Locale.US, tts().currentLanguage)
        idle()
        assertEquals(Locale.CHINA, tts().currentLanguage)
        assertEquals(listOf("Hello world", "你好，世界"), tts().spokenTextList)
    }

    @Test
    fun stopLeavesTheRestUnread() {
        val activity = startReady()
        activity.read("one\ntwo")
        // Stop is pressed before idle, so "two" is dropped from the queue before it can be spoken.
        activity.findViewById<Button>(R.id.stop)!!.performClick()
        idle()
        assertTrue(tts().isStopped)
        assertEquals(listOf("one"), tts().spokenTextList)
    }

    @Test
    fun destroyShutsTheEngineDown() {
        // setup builds the activity without answering onInit, so shutdown is expected even though
        // initialisation never finished.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertTrue(tts().isShutdown)
    }

    @Test
    fun chineseWithoutChineseInTheEngineShowsToastAndStillReads() {
        // Only the US locale is registered here, so the Chinese line triggers the
        // unsupported-language toast, yet the text is still spoken.
        startReady().read("你好")
        assertEquals("TTS不支持这种语言的朗读。", ShadowToast.getTextOfLatestToast())
        assertEquals("你好", tts().lastSpokenText)
    }
}
