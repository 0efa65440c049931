/*
 * Checks a server-reported app version against the installed one and, when the server's is higher,
 * walks the user through downloading and installing the APK. checkLatestVersion stores the
 * activity and listener, asks LatestVersion for the latest release, and either opens the download
 * prompt or calls onNoUpdate. The prompt's button starts downloadLatestVersionAsync on the IO
 * dispatcher, which streams the file into a versioned folder and posts progress to a dialog on the
 * main thread. It then hands the file to the package installer through promptUserInstall. The
 * activity, response values and progress views sit in instance fields shared by these steps, while
 * the progress dialog is a companion field shared by every instance.
 */
package co.za.ralnerel.android_ralnerel_update.classes

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import co.za.ralnerel.android_ralnerel_update.R
import co.za.ralnerel.android_ralnerel_update.apiclasses.LatestVersion
import com.talrinor.utils.Utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class UpdateToLatest {

    /**
     * Request code passed to requestPermissions so the activity can match the storage permission
     * result.
     */
    private val PERMISSIONS_REQUEST_STORAGE = 666
    /**
     * Set by checkLatestVersion; later steps dereference it with !!, so checkLatestVersion must
     * run first.
     */
    var mActivity: Activity? = null
    var isForced : Boolean? = false
    var apkName : String? = null
    var apkUrl : URL? = null
    var apkVersion : String? = null
    var storagePath: String = ""
    var downloadFolder: File? = null
    var outputFile: File? = null
    private var packageInfo: PackageInfo? = null
    /**
     * Long version code of the installed package, truncated to Int when compared.
     */
    private var currentAppVersion: Long? = null
    private var appVersionListenerInterface: AppVersionCheckerListenerInterface? = null

    interface AppVersionCheckerListenerInterface {
        fun onNoUpdate()
    }

    companion object {
        /**
         * Shared by all instances, so hideDownloadDialog on any instance dismisses the last
         * progress dialog created; calling it before showDownloadProgressBar has run once throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var downloadDialog: AlertDialog
    }

    /**
     * Both versions are compared as Ints inside the LatestVersion callback: installed 12 with
     * server "13" opens the prompt, while server "12" or lower calls onNoUpdate. A null or
     * non-numeric appVersion throws from !! or toInt.
     */
    fun checkLatestVersion(activity: Activity, appId: String, appVersionCheckerListenerInterface: AppVersionCheckerListenerInterface? = null){
        appVersionListenerInterface = appVersionCheckerListenerInterface
        mActivity = activity
        LatestVersion(activity).checkLatestVersion(appId) { response ->
            apkUrl = URL(response?.appUrl)
            apkName = response?.appIdentifier
            apkVersion = response?.appVersion
            isForced = response?.forceUpdate
            packageInfo = activity.packageManager?.getPackageInfo(activity.packageName, 0)
            currentAppVersion = PackageInfoCompat.getLongVersionCode(packageInfo!!)
            if(currentAppVersion!!.toInt() < apkVersion!!.toInt()){
                createDownloadPrompt(activity)
            }else{
                appVersionListenerInterface?.onNoUpdate()
            }
        }
    }

    /**
     * Used when the version request fails: it stores the listener and reports no update at once so
     * the caller can carry on.
     */
    fun onError(appVersionCheckerListenerInterface: AppVersionCheckerListenerInterface? = null){
        appVersionListenerInterface = appVersionCheckerListenerInterface
        appVersionCheckerListenerInterface?.onNoUpdate()
    }

    private lateinit var downloadUpdate: AppCompatButton
    private lateinit var downloadCancel: AppCompatButton
    /**
     * The prompt cannot be dismissed by back or outside taps and closes only through its two
     * buttons. If the activity is finishing, no dialog is shown and the listener is told there is
     * no update, though the click handlers are still wired to the unshown dialog.
     */
    private fun createDownloadPrompt(activity: Activity){
        val layoutInflater = activity.layoutInflater
        val view = layoutInflater.inflate(R.layout.download_latest_version, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setCancelable(false)

        downloadUpdate = view.findViewById(R.id.downloadLatest)
        downloadCancel = view.findViewById(R.id.downloadCancel)

        val alertDialog = builder.create()
        if(!activity.isFinishing){
            alertDialog.show()
        }else{
            appVersionListenerInterface?.onNoUpdate()
        }

        downloadUpdate.setOnClickListener {
            val permissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            // Both storage permissions must be held. Otherwise the prompt stays open and either a
            // rationale toast is shown or the permissions are requested, so the download starts
            // only on a later tap.
            if (!Utils().hasPermissions(mActivity!!, permissions[0],permissions[1])) {
                when {
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        mActivity!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) -> {
                        Toast.makeText(
                            mActivity!!,
                            mActivity!!.getString(R.string.permission_label),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    else -> {
                        ActivityCompat.requestPermissions(
                            mActivity!!,
                            permissions,
                            PERMISSIONS_REQUEST_STORAGE
                        )
                    }
                }
            } else {
                alertDialog.dismiss()
                showDownloadProgressBar()
                // Any exception thrown in the download coroutine, such as a rejected file name or
                // a network error, arrives here as error and closes the progress dialog with a
                // toast. On success, the dialog is left for promptUserInstall to close.
                downloadLatestVersionAsync().invokeOnCompletion { error ->
                    if (error != null) mActivity!!.runOnUiThread {
                        hideDownloadDialog()
                        Toast.makeText(mActivity!!, mActivity!!.getString(R.string.download_failed), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // Forced updates hide Cancel, so with a non-cancelable dialog the only way out is
        // downloading.
        downloadCancel.visibility = if(isForced == true) View.GONE else View.VISIBLE

        downloadCancel.setOnClickListener {
            alertDialog.dismiss()
            appVersionListenerInterface?.onNoUpdate()
        }
    }

    private var downloadProgress: ProgressBar? = null
    private var downloadRatio: AppCompatTextView? = null
    private var downloadPercent: AppCompatTextView? = null
    /**
     * Builds a second, non-cancelable dialog and keeps its bar, ratio and percent views in fields
     * for updateProgress.
     */
    private fun showDownloadProgressBar() {
        val layoutInflater = mActivity?.layoutInflater
        val view = layoutInflater?.inflate(R.layout.downloading, null)
        val builder = AlertDialog.Builder(mActivity)
        builder.setView(view)

        downloadPercent = view?.findViewById(R.id.downloadPercent)
        downloadRatio = view?.findViewById(R.id.progressRatio)
        downloadProgress = view?.findViewById(R.id.downloadProgress)

        // BlendModeColorFilter exists only from API 29, so older versions use the PorterDuff
        // overload for the same white tint.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadProgress?.progressDrawable?.colorFilter =
                BlendModeColorFilter(Color.parseColor("#FFFFFF"), BlendMode.SRC_IN)
        }else{
            downloadProgress?.progressDrawable?.setColorFilter(
                Color.parseColor("#FFFFFF"),
                PorterDuff.Mode.SRC_IN
            )
        }

        downloadDialog = builder.create()
        downloadDialog.setCancelable(false)
        downloadDialog.show()
    }

    fun hideDownloadDialog(){
        if(downloadDialog.isShowing) downloadDialog.dismiss()
    }

    @SuppressLint("SetTextI18n")
    internal fun updateProgress(updateFileSize: String, totalFileSize: String, value: Int) {
        downloadProgress?.progress = value
        downloadRatio?.text = mActivity?.getString(R.string.downloading_ratio, updateFileSize ,totalFileSize)
        downloadPercent?.text = mActivity?.getString(R.string.download_percent, value)
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun downloadLatestVersionAsync(): Deferred<Unit> = GlobalScope.async(Dispatchers.IO) {
            val urlConnection = apkUrl?.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.connect()
            val path = "/Vendor_" + apkVersion + "/"
            // Files go under Vendor_<version>/: version "13" with name "app.apk" gives filesDir +
            // "/Vendor_13/app.apk". The trailing slash lets promptUserInstall rebuild the path by
            // plain concatenation.
            storagePath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                mActivity?.filesDir.toString() + path
            } else {
                @Suppress("DEPRECATION")
                Environment.getExternalStorageDirectory().toString() + path
            }
            downloadFolder = File(storagePath)
            if(!downloadFolder!!.isDirectory){
                downloadFolder!!.mkdirs()
            }
            outputFile = File(downloadFolder,apkName!!)
            // Rejects names that resolve outside the folder, such as "../x.apk", whose canonical
            // parent differs. The IOException then reaches invokeOnCompletion.
            if (outputFile!!.canonicalFile.parentFile != downloadFolder!!.canonicalFile) {
                urlConnection.disconnect()
                throw IOException("Invalid file name: $apkName")
            }

            // A leftover file with the same name is removed so the new download starts from an
            // empty file.
            if (outputFile!!.exists()) {
                outputFile!!.delete()
            }
            val fos = FileOutputStream(outputFile!!)
            try {
                val inputStream = urlConnection.inputStream
                // contentLength is -1 when the server sends no length, which is why the percent
                // below falls back to 0.
                val totalSize = urlConnection.contentLength
                val buffer = ByteArray(1024)
                var byteCount: Int
                var downloadSize: Long = 0
                while (inputStream.read(buffer).also { byteCount = it } != -1) {
                    downloadSize += byteCount.toLong()
                    // whole kilobytes first, then megabytes as float
                    val downloadMb: Float = downloadSize / 1024 / 1024f
                    val downloadTotalMb: Float = totalSize / 1024 / 1024f
                    // The percent is downloadSize * 100 / totalSize, so 512,000 of 1,024,000 bytes
                    // gives 50. One UI update is posted for every read of up to 1024 bytes.
                    launch(Dispatchers.Main) {
                        updateProgress(
                            String.format("%.2f", downloadMb),
                            String.format("%.2f", downloadTotalMb),
                            if (totalSize > 0) ((downloadSize * 100) / totalSize).toInt() else 0
                        )
                    }
                    fos.write(buffer, 0, byteCount)
                }
                inputStream.close()
            } finally {
                fos.close()
                urlConnection.disconnect()
            }
            // Called on the IO thread once the stream has been fully written.
            promptUserInstall("$storagePath$apkName")
    }

    /**
     * Above KitKat the file is shared through a FileProvider with authority packageName +
     * ".provider", which the host app must declare, and read permission is granted to the
     * installer. Any failure here is caught and logged, so it never reaches the download's error
     * handler.
     */
    internal fun promptUserInstall(file: String){
        try {
            hideDownloadDialog()
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                FileProvider.getUriForFile(mActivity!!, mActivity!!.packageName + ".provider", File(file))
            } else {
                Uri.fromFile(File(file))
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            mActivity!!.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("Installing_Error", "Installing")
        }
    }
}
