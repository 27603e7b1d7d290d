/*
 * Wraps the Android TextToSpeech engine. It checks at startup whether an engine is installed and
 * can speak US English and Chinese, then speaks text in queued chunks and tells the host activity
 * as each chunk ends. init() must run first. Its asynchronous callback inspects the installed
 * engines and records language support, and it sets initState to 0 only when a Google engine is
 * the default and US English is available; otherwise MainActivity is asked to show a settings or
 * install dialog. speak() does nothing while initState is negative. The context must be a
 * MainActivity, because the callbacks cast it to reach its dialog and notify methods.
 */
package com.evnetor.okread

import android.app.Activity
import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import android.widget.Toast
import java.util.Locale

/**
 * 类SpeechUtils。主要用于朗读功能的语音功能初始化与朗读。
 */
class SpeechUtils(private val context: Context) {
    //是否支持英语朗读
    private var usAvailable = false
    //是否支持中文朗读
    private var chineseAvailable = false
    /**
     * Only the success branch of init sets this to 0, and speak returns early while it is
     * negative, so nothing is spoken until a default Google engine with US English has been found.
     */
    private var initState = -1//语音引擎初始化状态 0 成功；-1 未初始化
    /**
     * Null until init runs, so speak, stop and shutdown do nothing before then; each init call
     * replaces it after shutting down the previous instance.
     */
    private var tts: TextToSpeech? = null

    init {
        LoggingUtteranceListener()
    }

    fun isUsAvailable(): Boolean {
        return usAvailable
    }

    fun setChineseAvailable(chineseAvailable: Boolean) {
        this.chineseAvailable = chineseAvailable
    }

    fun setUsAvailable(usAvailable: Boolean) {
        this.usAvailable = usAvailable
    }

    fun setInitState(state: Int) {
        this.initState = state
    }

    fun getInitState(): Int {
        return initState
    }


    /**
     * Voice listing needs API 21 (Lollipop), so older devices log nothing.
     */
    fun logVoices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            val voices = tts?.voices
            if (voices != null) {
                for (voice in voices) {
                    Log.i("*** voices ", voice.toString())
                }
            }
        }
    }


    /**
     * 初始化项目中需要的朗读功能的相关资源
     */
    fun init() {
        // Releases any engine from an earlier init, so that repeated calls do not leave several
        // engines bound.
        shutdown()
        // The listener runs later, once the engine has connected, so tts is already assigned when
        // the callback reads it.
        tts = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.SUCCESS) {
                val engines = tts?.engines
                var google_found = false
                val default_engine_package_name = tts?.defaultEngine
                var tts_engine_label: String =""
                logVoices()
                if (engines != null) {
                    for (i in engines.indices) {
                        // Finds the readable label of the default engine by matching package
                        // names; the label stays empty if nothing matches.
                        if (engines[i].name == default_engine_package_name) {
                            tts_engine_label = engines[i].label
                        }
                        if (engines[i].name.startsWith("com.google.")) {
                            google_found = true
                        }
                    }
                }
                val default_google = default_engine_package_name != null
                        && default_engine_package_name.startsWith("com.google.")
                val usResult = tts?.isLanguageAvailable(Locale.US)
                val cnResult = tts?.isLanguageAvailable(Locale.CHINA)
                val mainActivity = context as MainActivity
                // Both LANG_COUNTRY_AVAILABLE and LANG_AVAILABLE count as supported. Any other
                // result leaves the flag unchanged, so a true value from an earlier init stays.
                if (usResult == TextToSpeech.LANG_COUNTRY_AVAILABLE || usResult == TextToSpeech.LANG_AVAILABLE) {
                    setUsAvailable(true)
                }
                if (cnResult == TextToSpeech.LANG_COUNTRY_AVAILABLE || cnResult == TextToSpeech.LANG_AVAILABLE) {
                    setChineseAvailable(true)
                }
                // There are three cases: a Google engine is installed but is not the default,
                // which opens the settings dialog; no Google engine is installed, which opens the
                // install dialog; or Google is the default, which goes on. For example, a default
                // of "com.google.android.tts" that also appears in the list reaches the third
                // branch.
                if (google_found && !default_google) {
                    mainActivity.showTtsSettingsDialog()
                } else if (!google_found) {
                    mainActivity.runOnUiThread {
                        mainActivity.showInstallTtsDialog()
                    }
                } else {
                    // Without US English, the state stays -1 and MainActivity is never notified.
                    if (!isUsAvailable()) {
                        return@OnInitListener
                    }
                    setInitState(0)
                    val res = "语音朗读初始化成功！\r\n当前文字转语音引擎为$tts_engine_label"
                    Toast.makeText(context, res, Toast.LENGTH_SHORT).show()
                    mainActivity.runOnUiThread { mainActivity.notifyVoiceInitOk() }
                }
            } else {
                Log.i("*** status ", status.toString())
                val mainActivity = context as MainActivity
                mainActivity.runOnUiThread { mainActivity.showInstallTtsDialog() }
            }
        })
    }

    fun speak(text: String, lang: String) {

        val vers = Build.VERSION.SDK_INT
        if (initState < 0) {
            return
        }

        if (lang == "en-us") {
            val speakRes = tts?.setLanguage(Locale.US)
            // A failed setLanguage only shows a toast; the text is still queued below.
            if (speakRes != TextToSpeech.LANG_COUNTRY_AVAILABLE && speakRes != TextToSpeech.LANG_AVAILABLE) {
                Toast.makeText(context, "TTS不支持这种语言的朗读。", Toast.LENGTH_SHORT).show()
            }
            if ( vers >= Build.VERSION_CODES.LOLLIPOP){
                var voice_en = tts?.getDefaultVoice()
                voice_en = tts?.voice
                val enVoices = tts?.voices
                val voice_new = Voice("en-GB", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null)
                voice_en = tts?.voice
                print("")
            }

            tts?.setSpeechRate(1.0f)
            tts?.setPitch(1.0f)

        } else if (lang == "zh-CN") {
            val speakRes = tts?.setLanguage(Locale.CHINA)
            if (speakRes != TextToSpeech.LANG_COUNTRY_AVAILABLE && speakRes != TextToSpeech.LANG_AVAILABLE) {
                Toast.makeText(context, "TTS不支持这种语言的朗读。", Toast.LENGTH_SHORT).show()
            }

            // Chinese is spoken at 1.5 times the normal rate, while English uses 1.0.
            tts?.setSpeechRate(1.5f)
            tts?.setPitch(1.0f)
        }
        // 设置监听
        if (vers >= Build.VERSION_CODES.LOLLIPOP) {
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onDone(utteranceId: String) {
                    Log.i(TAG, "onDone " + utteranceId)
                    val mainActivity = context as MainActivity
                    mainActivity.runOnUiThread { mainActivity.notifyVoiceNext() }
                }

                override fun onError(utteranceId: String) {
                    val mainActivity = context as MainActivity
                    mainActivity.runOnUiThread { mainActivity.notifyVoiceNext() }
                }

                override fun onStart(utteranceId: String) {
                    Log.i(TAG, "onStart " + utteranceId)
                    val activity = context as Activity
                    activity.runOnUiThread {
                    }
                }


            })
        } else {
            // Devices older than Lollipop use the older completion callback, which depends on the
            // utterance id passed in the params map.
            tts?.setOnUtteranceCompletedListener(object : TextToSpeech.OnUtteranceCompletedListener {

                override fun onUtteranceCompleted(utteranceId: String) {
                    Log.i(TAG, "onUtteranceCompleted " + utteranceId)
                    val mainActivity = context as MainActivity
                    mainActivity.runOnUiThread { mainActivity.notifyVoiceNext() }
                }

            })
        }
        if (vers >= Build.VERSION_CODES.LOLLIPOP)
            // QUEUE_ADD appends instead of interrupting, so successive calls play in order; all
            // chunks share the same utteranceId.
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "utteranceId")
        else {
            val paras = HashMap<String, String>()
            paras["utteranceId"] = "utteranceId"
            tts?.speak(text, TextToSpeech.QUEUE_ADD, paras)
        }



    }

    /**
     * stop 方法
     */
    fun stop() {
        // Stops the current and queued speech but keeps the engine for later speak calls.
        tts?.stop()
    }

    /**
     * shutdown 方法，释放语音引擎
     */
    fun shutdown() {
        // After this, the engine cannot be used until init creates a new one.
        tts?.shutdown()
    }

    /**
     * Only logs progress events.
     */
    class LoggingUtteranceListener : UtteranceProgressListener() {
        override fun onDone(utteranceId: String) {
            Log.i(TAG, "onDone " + utteranceId)
        }

        override fun onError(utteranceId: String) {

        }

        override fun onStart(utteranceId: String) {
            Log.i(TAG, "onStart " + utteranceId)
        }

    }

    companion object {
        private val TAG = "SpeechUtils"
    }


}
