/*
 * Records microphone audio into an AAC-encoded MPEG-4 file through one shared MediaRecorder, and
 * publishes whether a recording runs as a StateFlow. startRecording first checks the RECORD_AUDIO
 * permission; if it is missing, a dialog explains why it is needed before the system request is
 * made, and the caller gets an exception and must call again later. While recording, getAmplitude
 * can be polled for a level scaled by the 16-bit maximum, and stopRecording ends the session and
 * returns the file. The hosting activity must forward permission results to
 * onRequestPermissionsResult, which opens the app settings when the user has refused for good.
 */
package com.obmenia.audio

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.BusinessException
import com.obmenia.utils.IntentUtils
import com.obmenia.utils.log.LogUtil
import com.obrovan.widget.CustomDialog
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AudioRecordManager {
    data class Amplitude(
        val time: Long,
        val amplitude: Float,
    )

    private const val TAG = "AudioRecorder"
    /**
     * File of the latest session; it stays set after stopping, so stopRecording keeps returning
     * it.
     */
    private var audioOutputFile: File? = null
    /**
     * Non-null only from startRecording until releaseRecorder runs.
     */
    private var mediaRecorder: MediaRecorder? = null
    private val _recordingState = MutableStateFlow(false)
    val recordingState: StateFlow<Boolean> = _recordingState.asStateFlow()

    /**
     * Time of the last real recorder query, used with lastAmplitude so that polling more often
     * than every 100 ms reuses the previous reading.
     */
    private var lastGetAmplitudeTime = SystemClock.elapsedRealtime()
    private var lastAmplitude: Int = 0

    /**
     * Returns true only when the permission is already granted; otherwise it shows the rationale
     * dialog, whose OK button starts the system request, and returns false at once without waiting
     * for the answer.
     */
    private fun requestPermissions(activity: AppCompatActivity): Boolean {
        val isPermissionGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        LogUtil.d(
            TAG,
            "[requestPermissions] granted: ${isPermissionGranted}, showPermissionRationale: ${
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.RECORD_AUDIO
                )
            }"
        )
        if (isPermissionGranted) {
            return true
        }
        showRationaleDialog(activity) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_PERMISSION_RECORD_AUDIO
            )
        }
        return false
    }

    private fun showRationaleDialog(activity: AppCompatActivity, confirm: () -> Unit) {
        CustomDialog(activity)
            .setMessage(activity.resources.getString(R.string.speech_to_text_permission_tip))
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                confirm()
            }
            .show()
    }

    /**
     * Throws BusinessException if a recording is already running or the permission is missing.
     * Both this method and stopRecording lock the same object, so the two never overlap. The state
     * flag is set before the recorder is built, so observers see recording as started immediately.
     */
    @Throws(BusinessException::class)
    @Synchronized
    fun startRecording(activity: AppCompatActivity, outputFile: File): Boolean {
        if (_recordingState.value) {
            LogUtil.e(TAG, "[startRecording] recording, ignore")
            throw BusinessException(null, "recording, ignore")
        }
        if (!requestPermissions(activity)) {
            LogUtil.e(TAG, "[startRecording] error no permission")
            throw BusinessException(
                null,
                activity.resources.getString(R.string.speech_to_text_permission_tip),
            )
        }

        _recordingState.value = true
        // Removes any old file at the path so the recorder writes a fresh one.
        outputFile.delete()

        audioOutputFile = outputFile
        mediaRecorder = MediaRecorder().apply {
            // 音频源可选如下：
            // MediaRecorder.AudioSource.DEFAULT 音频源的默认声音采集器
            // MediaRecorder.AudioSource.MIC 主要的麦克风
            // MediaRecorder.AudioSource.VOICE_UPLINK 电话上传声音采集器
            // MediaRecorder.AudioSource.VOICE_DOWN_LINK 电话下行声音采集器
            // MediaRecorder.AudioSource.VOICE_CALL 电话通话采集器
            setAudioSource(MediaRecorder.AudioSource.MIC)

            // 输出（封装）格式可选如下（某些格式 API 最低版本要求）：
            // MediaRecorder.OutputFormat.DEFAULT 默认
            // MediaRecorder.OutputFormat.THREE_GPP 3gp 格式，适用于 GSM、EDGE 网络 （不同的 GSM、EDGE 网络承诺支持不同的文件大小）
            // MediaRecorder.OutputFormat.MPEG_4 MPEG-4 格式
            // MediaRecorder.OutputFormat.RAW_AMR 原始 AMR 格式，音频源必须使用 MediaRecorder.AudioSource.VOICE_CALL
            // MediaRecorder.OutputFormat.AMR_NB AMR（窄带）（见上描述）
            // MediaRecorder.OutputFormat.AMR_WB AMR（宽带）（见上描述）
            // MediaRecorder.OutputFormat.AAC_ADTS AAC 运输格式音频
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

            // 音频编码格式可选如下：
            // MediaRecorder.AudioEncoder.DEFAULT 默认
            // MediaRecorder.AudioEncoder.AMR_NB 采样频率8000hz 窄频
            // MediaRecorder.AudioEncoder.AMR_WB 采样频率16000hz 宽频
            // MediaRecorder.AudioEncoder.AAC AAC 低复杂版 (AAC-LC)
            // MediaRecorder.AudioEncoder.HE_AAC High-Efficiency AAC (HE-AAC) 版
            // MediaRecorder.AudioEncoder.AAC_ELD Enhanced Low Delay (AAC-ELD) audio encoding
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(outputFile.absolutePath)

            // 设置录制音频比特率，比特率越高音质越好同时存储的文件越大
            setAudioEncodingBitRate(128000)
            // 设置录制音频采样率，采样率越高音质越好同时存储的文件越大
            setAudioSamplingRate(44100)
        }
        LogUtil.i(TAG, "[startRecording] start")
        // prepare must succeed before start. If either fails, releaseRecorder clears the state
        // flag and drops the recorder, and the error is rethrown as BusinessException.
        return try {
            mediaRecorder?.prepare()
            LogUtil.i(TAG, "[startRecording] prepared")
            mediaRecorder?.start()
            LogUtil.i(TAG, "[startRecording] started")
            true
        } catch (e: Exception) {
            LogUtil.e(TAG, "[startRecording] error", e)
            releaseRecorder()
            throw BusinessException(null, e.localizedMessage)
        }
    }

    /**
     * maxAmplitude gives the peak since the previous query on a 16-bit scale, so dividing by
     * Short.MAX_VALUE maps 16384 to about 0.5. With no recorder, the reading is 0.
     */
    fun getAmplitude(): Float {
        val now = SystemClock.elapsedRealtime()
        // For example, a call at 1050 ms after a query at 1000 ms returns the cached value.
        val amp = if (now - lastGetAmplitudeTime < 100) {
            lastAmplitude
        } else {
            try {
                val amp = mediaRecorder?.maxAmplitude ?: 0
                lastGetAmplitudeTime = SystemClock.elapsedRealtime()
                amp
            } catch (e: Exception) {
                LogUtil.d(TAG, "[getAmplitude] error: ${e.localizedMessage}")
                0
            }
        }
        lastAmplitude = amp
        return amp.toFloat() / Short.MAX_VALUE.toFloat()
    }

    /**
     * When nothing is recording, it returns the last file unchanged, or null before any session.
     * An error from stop is only logged, so the recorder is still released and the flag is
     * cleared.
     */
    @Synchronized
    fun stopRecording(): File? {
        LogUtil.i(TAG, "[stopRecording] isRecording: ${_recordingState.value}")
        if (!_recordingState.value) {
            return audioOutputFile
        }
        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
            LogUtil.e(TAG, "[stopRecording] error", e)
        }
        releaseRecorder()
        _recordingState.value = false
        return audioOutputFile
    }

    /**
     * Also clears the recording flag, so a later startRecording builds a new recorder; errors from
     * release are only logged.
     */
    private fun releaseRecorder() {
        LogUtil.i(TAG, "[releaseRecorder]")
        _recordingState.value = false
        try {
            mediaRecorder?.release()
        } catch (e: Exception) {
            LogUtil.e(TAG, "[releaseRecorder] error", e)
        }
        mediaRecorder = null
    }

    /**
     * Request code that links the system permission request to onRequestPermissionsResult.
     */
    private const val REQUEST_PERMISSION_RECORD_AUDIO = 200101

    fun onRequestPermissionsResult(
        activity: AppCompatActivity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_PERMISSION_RECORD_AUDIO -> {
                // An empty or denied result, together with no rationale to show, means the system
                // will no longer ask the user, so the settings screen is the only remaining route.
                if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.RECORD_AUDIO
                    )
                ) {
                    // 引导用户手动开启录音权限
                    IntentUtils.gotoAppSettings(activity)
                }
            }
        }
    }
}
