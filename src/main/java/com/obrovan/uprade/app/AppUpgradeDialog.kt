/*
 * Shows an app-upgrade prompt and carries out the update either through the Play Store page or
 * through an in-app APK download followed by installation. show() must run before any button
 * handler, because it fills the lateinit upgradeInfo and view fields that the handlers and the
 * download listener use. The listener moves its callbacks onto the UI thread to update the
 * progress bar or switch the dialog into install or error state. The shared showing flag is set in
 * show() and cleared, with the listener unregistered, when the dialog is dismissed.
 */
package com.obrovan.uprade.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.obmenia.downloader.DownloadManager
import com.obmenia.downloader.Downloads
import com.obmenia.downloader.provider.DownloadInfo
import com.obmenia.downloader.task.DownloadListener
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.ActivityManager
import com.obmenia.utils.AppContext
import com.obmenia.utils.IntentUtils
import com.obmenia.utils.UIUtil
import com.obrovan.app.ActivityRequests
import com.obrovan.utils.DownloadListenerAdapter
import com.obrovan.widget.CustomDialog
import com.tencent.mmkv.MMKV
import java.io.File

class AppUpgradeDialog(
    val context : Context
) {

    companion object{
        /**
         * Shared by all instances. It becomes true in show() even if dialog.show() then throws,
         * and returns to false only on dismissal.
         */
        var showing = false

        /**
         * MMKV key holding the md5 of the last requested download, used to decide whether a cached
         * APK may be kept.
         */
        private const val PREF_KEY_UPGRADE_FILE_MD5 = "upgrade_file_md5"
    }

    private var dialog = CustomDialog(context)
    private lateinit var upgradeInfo: UpgradeInfo
    private lateinit var contentView: View
    private lateinit var llProgress: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvTip: TextView

    private var downloadListener: DownloadListener = object : DownloadListenerAdapter() {
        override fun onProgress(downloadInfo: DownloadInfo?) {
            super.onProgress(downloadInfo)
            UIUtil.runOnUiThread {
                // Percentage is 100 * progress / size; for example, 2,500,000 of 10,000,000 bytes
                // gives 25. The tip text reuses that value with a "%" sign.
                progressBar.progress = (100 * downloadInfo!!.progress / downloadInfo.size).toInt()
                tvTip.text = context.resources.getString(
                    R.string.app_upgrade_downloading_tip, progressBar.progress.toString() + "%"
                )
            }
        }

        override fun onSuccess(downloadInfo: DownloadInfo?) {
            super.onSuccess(downloadInfo)
            UIUtil.runOnUiThread { onDownloadCompleted(true, null) }
        }

        override fun onFail(downloadInfo: DownloadInfo?) {
            super.onFail(downloadInfo)
            UIUtil.runOnUiThread { onDownloadCompleted(false, downloadInfo?.error) }
        }
    }

    init{
        dialog.setTitle(R.string.app_upgrade_title)
        dialog.setPositiveButton(R.string.app_upgrade_now){ _, _ -> upgradeNow() }
        dialog.setNegativeButton(R.string.app_upgrade_later){ _, _ -> upgradeLater()}
        // Dismissal resets the shared flag and detaches this dialog's listener from the download
        // manager.
        dialog.dialog.setOnDismissListener {
            showing = false
            DownloadManager.getInstance().unregisterListener(downloadListener)
        }
    }

    fun show(upgradeInfo: UpgradeInfo) {
        this.upgradeInfo = upgradeInfo

        // The content view is inflated anew on every show(), and the progress widgets the listener
        // updates are taken from this layout.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_app_upgrade, null)
        llProgress = contentView.findViewById(R.id.ll_progress)
        progressBar = contentView.findViewById(R.id.progress)
        tvTip = contentView.findViewById(R.id.tv_tip)

        setupContent(contentView)

        dialog.setContentView(contentView)

        // For a forced upgrade, the negative button is set with no text and no handler, leaving
        // only the upgrade action.
        if(upgradeInfo.force){
            dialog.setNegativeButton(null, null)
        }

        showing = true

        @Suppress("TooGenericExceptionCaught")
        try {
            dialog.show()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }


    private fun setupContent(contentView: View) {
        contentView.findViewById<TextView>(R.id.tv_note).text = upgradeInfo.note
    }

    private fun upgradeLater() {
        dialog.dismiss()

        AppUpgradeManager.upgradeLater()
    }

    private fun upgradeNow() {
        // needUpgradeWithAppstore picks the route: the store path opens this package's Play Store
        // listing, the other downloads the APK.
        if(upgradeInfo.needUpgradeWithAppstore()){
            upgradeWithAppstore()
        }else{
            upgradeWithDownload()
        }
    }

    private fun upgradeWithAppstore() {
        IntentUtils.openAppDetailsInPlayStore(AppContext.getAppContext(), AppContext.getAppContext().packageName)
    }

    private fun upgradeWithDownload() {
        //如果缓存文件md5 和 新的文件md5 不一致，应该删除缓存文件重新下载
        val preMd5 = MMKV.defaultMMKV().decodeString(PREF_KEY_UPGRADE_FILE_MD5)
        // A cached upgrade.apk is kept only when the md5 stored from the previous request equals
        // the new one. For example, stored "a1" and new "b2" deletes the file. The new md5 is then
        // stored before the download starts.
        val file = getApkFile()
        if (file.exists()) {
            if (upgradeInfo.md5 != preMd5) {
                file.delete()
            }
        }
        MMKV.defaultMMKV().encode(PREF_KEY_UPGRADE_FILE_MD5, upgradeInfo.md5)

        // The request writes to the fixed cache path and carries the expected md5 for the download
        // manager.
        val request = DownloadManager.Request()
            .setFilePath(file.absolutePath)
            .setUri(upgradeInfo.url)
            .setMd5(upgradeInfo.md5)

        onDownloadStarted()

        DownloadManager.getInstance().start(request, downloadListener)
    }

    private fun getApkFile(): File {
        // The "share" cache subdirectory is created if missing. The single fixed file name means
        // every upgrade reuses the same path.
        var dir = File(AppContext.getAppContext().cacheDir, "share")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, "upgrade.apk")
    }

    private fun onDownloadStarted() {
        // 下载过程中隐藏按钮, 显示进度条和提示文本
        llProgress.visibility = View.VISIBLE
        tvTip.visibility = View.VISIBLE
        tvTip.text = null
        tvTip.setTextColor(context.resources.getColor(R.color.main_text_color))
        progressBar.progress = 0
        // Buttons are made INVISIBLE rather than GONE, so they keep their layout space while they
        // cannot be tapped during the download.
        dialog.getButtons().visibility = View.INVISIBLE
    }

    private fun onDownloadCompleted(isSuccess: Boolean, error: Downloads.Error?) {
        if (isSuccess) {
            // 下载完成没有获取手机安装未知来源权限的话引导用户开启
            gotoInstall()
        } else {
            // On failure the buttons return, so the user can tap upgrade again to retry. The tip
            // shows the error message in red, or stays empty when no error is given.
            dialog.getButtons().visibility = View.VISIBLE
            tvTip.visibility = View.VISIBLE
            tvTip.text = error?.errorMsg
            tvTip.setTextColor(context.resources.getColor(R.color.font_ee0000))
        }
    }

    private fun gotoInstall() {
        llProgress.visibility = View.GONE
        dialog.getButtons().visibility = View.VISIBLE

        //去安装
        dialog.setPositiveButton(R.string.app_upgrade_install) { _, _ -> gotoInstall() }

        // From Android O, installing an APK requires this app's unknown-sources permission.
        // Without it, the settings screen for this package is opened from the top activity, and
        // nothing opens if there is none. With it, the cached APK is installed directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            //如果没有安装未知应用权限
            val intent =
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:${context.packageName}"))
            ActivityManager.getInstance().topActivity?.startActivityForResult(intent, ActivityRequests.REQUEST_CODE_FOR_PACKAGE_INSTALL)
        } else {
            IntentUtils.installApk(AppContext.getAppContext(), getApkFile().absolutePath)
        }
    }
}
