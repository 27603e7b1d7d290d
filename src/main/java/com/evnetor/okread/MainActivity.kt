/*
 * Reads the text box aloud one non-blank line at a time, using Chinese for any line that contains
 * a Han character and US English for every other line. A click on the read button refills the
 * queue of pending lines and speaks the first one. After that, each call to notifyVoiceNext takes
 * and speaks the next line, so reading goes on only while that method keeps being called. The read
 * button stays disabled until notifyVoiceInitOk runs.
 */
package com.evnetor.okread

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

/**
 * 主界面：把文本框中的文字逐行朗读，中文行用中文，其余用英语。
 */
class MainActivity : Activity() {
    private lateinit var speechUtils: SpeechUtils
    private var readButton: Button? = null
    //尚未朗读的行
    private val pendingLines = ArrayDeque<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val textEdit = findViewById<EditText>(R.id.text)
        readButton = findViewById(R.id.read)
        readButton?.isEnabled = false
        readButton?.setOnClickListener {
            pendingLines.clear()
            // Whitespace-only lines are dropped, so "Hello\n \n你好" queues just "Hello" and "你好",
            // and " " queues nothing, so no speech starts.
            pendingLines.addAll(textEdit?.text?.lines().orEmpty().filter { it.isNotBlank() })
            notifyVoiceNext()
        }
        findViewById<Button>(R.id.stop)?.setOnClickListener {
            // The queue is emptied before stopping, so a later notifyVoiceNext call finds nothing
            // to speak.
            pendingLines.clear()
            speechUtils.stop()
        }
        speechUtils = SpeechUtils(this)
        speechUtils.init()
    }

    override fun onDestroy() {
        speechUtils.shutdown()
        super.onDestroy()
    }

    /**
     * 朗读下一行，没有剩余的行时什么也不做。
     */
    fun notifyVoiceNext() {
        val line = pendingLines.removeFirstOrNull() ?: return
        // A single Han character is enough: "你好，世界" goes to zh-CN, while "Hello world" goes to
        // en-us.
        speechUtils.speak(line, if (HAN.containsMatchIn(line)) "zh-CN" else "en-us")
    }

    fun notifyVoiceInitOk() {
        readButton?.isEnabled = true
    }

    fun showTtsSettingsDialog() {
        showDialog("已安装谷歌文字转语音引擎，但它不是默认引擎。请在设置中把它设为默认引擎。", "去设置",
            Intent("com.android.settings.TTS_SETTINGS"))
    }

    fun showInstallTtsDialog() {
        showDialog("朗读需要谷歌文字转语音引擎，请先安装。", "去安装",
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")))
    }

    private fun showDialog(message: String, button: String, intent: Intent) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(button) { _, _ -> startActivity(intent) }
            .setNegativeButton("取消", null)
            .show()
    }

    companion object {
        /**
         * Matches by Unicode script, so punctuation such as "，" alone does not count as Han.
         */
        private val HAN = Regex("\\p{sc=Han}")
    }
}
