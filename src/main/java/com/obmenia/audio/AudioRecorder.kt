/*
 * Records microphone audio to an AAC file in an MPEG-4 container through one shared MediaRecorder,
 * but only after the RECORD_AUDIO permission is held. startRecording checks the permission, stops
 * any running session, then configures and starts a new recorder. stopRecording ends the session
 * and returns the file. Both recording methods are synchronized on the object because they share
 * the recorder, the recording flag and the last file. The host activity must pass its permission
 * result to onRequestPermissionsResult.
 */
package com.obmenia.audio

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obmenia.utils.BusinessException
import com.obmenia.utils.IntentUtils
import com.obmenia.utils.log.LogUtil
import com.obrovan.widget.CustomDialog
import com.push.R
import java.io.File

object AudioRecorder {
    private const val TAG = "AudioRecorder"

    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    /**
     * Kept after stopping, so stopRecording returns the last file even when nothing is recording.
     */
    private var outputFile: File? = null

    /**
     * Returns true only when the permission is already granted. Otherwise it shows the dialog and
     * returns false at once, before the user answers, so this start attempt fails and must be
     * retried after the grant.
     */
    private fun requestPermissions(activity: AppCompatActivity): Boolean {
        val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        val showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.RECORD_AUDIO
        )
        LogUtil.d(TAG, "[requestPermissions] granted: $granted, showPermissionRationale: $showPermissionRationale")
        if (granted) {
            return true
        }
        // This request code must equal the one matched in onRequestPermissionsResult.
        showRationaleDialog(activity) {
            // request code checked again in onRequestPermissionsResult
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.RECORD_AUDIO), 200101
            )
        }
        return false
    }

    private fun showRationaleDialog(activity: AppCompatActivity, confirm: () -> Unit) {
        CustomDialog(activity).setMessage(
            activity.resources.getString(
                com.obrovan.R.string.speech_to_text_permission_tip
            )
        )
            .setNegativeButton(com.obrovan.R.string.cancel) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
            .setPositiveButton(R.string.ok) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                confirm.invoke()
            }
            .show()
    }

    /**
     * Throws BusinessException when permission is missing, and also when prepare or start fails;
     * in the second case the new recorder is released first.
     */
    @Synchronized
    @Throws(BusinessException::class)
    fun startRecording(activity: AppCompatActivity, outputFile: File): Boolean {
        if (!requestPermissions(activity)) {
            LogUtil.e(TAG, "[startRecording] error no permission")
            throw BusinessException(
                null,
                activity.resources.getString(com.obrovan.R.string.speech_to_text_permission_tip)
            )
        }
        // A recording already running is stopped and its recorder released first.
        stopRecording()
        isRecording = true
        this.outputFile = outputFile
        // MediaRecorder needs the source set before the output format, and the format set before
        // the encoder and before prepare.
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(outputFile.absolutePath)
            setAudioEncodingBitRate(128000)
            setAudioSamplingRate(44100)
        }
        LogUtil.i(TAG, "[startRecording] start")
        try {
            mediaRecorder?.prepare()
            LogUtil.i(TAG, "[startRecording] prepared")
            mediaRecorder?.start()
            LogUtil.i(TAG, "[startRecording] started")
            return true
        } catch (e: Exception) {
            LogUtil.e(TAG, "[startRecording] error", e)
            releaseRecorder()
            throw BusinessException(null, e.localizedMessage)
        }
    }

    @Synchronized
    fun stopRecording(): File? {
        val isRecording = isRecording
        LogUtil.i(TAG, "[stopRecording] isRecording: $isRecording")
        if (!isRecording) {
            return outputFile
        }
        try {
            // stop can throw, for example when too little audio was captured. The error is only
            // logged, so the recorder is still released and the flag cleared.
            mediaRecorder?.stop()
        } catch (e: Exception) {
            LogUtil.e(TAG, "[stopRecording] error", e)
        }
        releaseRecorder()
        this.isRecording = false
        return outputFile
    }

    private fun releaseRecorder() {
        LogUtil.i(TAG, "[releaseRecorder]")
        try {
            mediaRecorder?.release()
        }catch (e: Exception) {
            LogUtil.e(TAG, "[releaseRecorder] error", e)
        }
        mediaRecorder = null
    }

    /**
     * An empty grant array counts as a denial, because getOrNull gives null there. After a denial
     * nothing happens if the system would still show a rationale; otherwise the user is sent to
     * the app settings.
     */
    fun onRequestPermissionsResult(
        activity: AppCompatActivity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            200101 -> {
                if (grantResults.getOrNull(0)?.let {
                        it == PackageManager.PERMISSION_GRANTED
                    } != true) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                        return
                    }
                    // permanently denied: send the user to the system settings
                    IntentUtils.gotoAppSettings(activity)
                }
            }
        }
    }

}
