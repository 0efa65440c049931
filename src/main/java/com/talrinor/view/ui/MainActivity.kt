/*
 * Hosts one full-screen WebView that shows the site and connects it to Android features. onCreate
 * reads the launching intent (app-link action and data, push-notification extras), creates the
 * notification channel, sets up the WebView clients and then calls loadURL. loadURL picks the
 * start address from a pending Firebase dynamic link, a stored link, a push URL, an app link or a
 * fixed string resource. pushUrl, _appLinkAction and _appLinkData are shared state that loadURL
 * reads, so they must be set before it runs. Links to outside services go to other apps, uploads
 * go through a system chooser answered in onActivityResult, and network errors show a retry screen
 * plus a once-a-second connection poll.
 */
package com.talrinor.view.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData

import co.za.ralnerel.android_ralnerel_update.classes.UpdateToLatest

import com.talrinor.BuildConfig
import com.talrinor.R
import com.talrinor.classes.GetContext
import com.talrinor.dialogs.EnableNotificationsDialog
import com.talrinor.dialogs.GeneralDialog
import com.talrinor.objects.Config
import com.talrinor.objects.Preferences
import com.talrinor.objects.Preferences.getDynamicLink
import com.talrinor.objects.Preferences.getShowNotificationsDialog
import com.talrinor.objects.Preferences.setDynamicLink
import com.talrinor.utils.NotificationUtils
import com.talrinor.utils.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase

import java.net.URLDecoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as the listener for NotificationUtils button clicks and UpdateToLatest version checks, so
 * both can call back into this activity through onButtonClick and onNoUpdate.
 */
@Suppress("NAME_SHADOWING")
class MainActivity : AppCompatActivity(),
    NotificationUtils.OnButtonClickListenerInterface, UpdateToLatest.AppVersionCheckerListenerInterface {

    /**
     * Holds the page's pending upload request from onShowFileChooser until onActivityResult
     * answers it; it is set to null after answering so the same callback is not answered twice.
     */
    private var multipleValueCallback: ValueCallback<Array<Uri>>? = null
    private var singleValueCallback: ValueCallback<Uri>? = null
    private var userPreferences: SharedPreferences? = null
    /**
     * Action and data string of the intent that started the activity; loadURL treats an action
     * containing "VIEW" with data present as an app link to open.
     */
    private var _appLinkAction: String? = null
    private var _appLinkData: String? = null
    /**
     * The fullscreen view the page asked to show, and the callback that tells the WebView when it
     * is gone; both are non-null only while that view is attached to the window.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Address handed in by a notification; loadURL uses it ahead of the stored dynamic link but
     * not ahead of a pending one.
     */
    private var pushUrl: String? = null
    /**
     * Name of the SharedPreferences file that holds the last dynamic link.
     */
    private val preferencesName: String = "User_data"
    /**
     * Ties the chooser started in onShowFileChooser to its result in onActivityResult.
     */
    private val filePickerRequestCode = 21

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GetContext(this)
        // Keeps the display awake as long as this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)
        // Shared preferences for stored urls
        userPreferences = Preferences.customPreference(this, preferencesName)

        // get intent
        _appLinkAction = intent.action
        _appLinkData = intent.dataString

        // Two extras can set pushUrl: this flagged one, then a plain "url" extra; when both are
        // present, the later "url" value wins.
        if (intent.getBooleanExtra(Config.EXTRA_PUSH_NOTIFICATION, false)) {
            pushUrl = intent.getStringExtra(Config.EXTRA_PUSH_NOTIFICATION_URL)
        }

        // check for push notifications
        val extras: Bundle? = intent.extras
        if (extras != null && extras.containsKey("url")) {
            pushUrl = extras.getString("url", "")
            // The stored pushUrl goes through getFullUrl, while the dialog below gets the raw
            // "url" extra.
            pushUrl = Utils().getFullUrl(applicationContext, pushUrl!!)
            NotificationUtils().inAppPushNotificationDialog(
                extras.getString("title", ""),
                extras.getString("image", ""),
                extras.getString("description", ""),
                extras.getString("url", "")
            )
        }

        // initialise the notification channel
        setNotificationChannel(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // The dialog shows only when notifications are off for the app and the value from
        // getShowNotificationsDialog is null or empty.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            if (userPreferences?.getShowNotificationsDialog().isNullOrEmpty()) {
                // Show notifications permission dialog
                val dialog = EnableNotificationsDialog.newInstance()
                dialog.show(supportFragmentManager, EnableNotificationsDialog.TAG)
            }
        }

        /*
         it's possible that the webpage is already loaded when a new push url arrives.
         We therefore check the url we want to load with the full url of the webpage loaded.
         If they mismatch, we load the new url
         */
        appPushUrl.observe(this) {
            // The observer runs only while the activity is at least started and is removed on
            // destroy; if appPushUrl already holds a value, it fires once as soon as the activity
            // starts.
            pushUrl = it
            val mainView = findViewById<WebView>(R.id.mainView)
            val oldUrl: String? = mainView.url
            // Query strings are cut off before comparing. For example, a loaded
            // ".../promo?appType=android" becomes ".../promo", so a push for ".../promo" does not
            // reload the page.
            val oldBaseUrl = oldUrl?.substringBefore("?")

            if (pushUrl != oldBaseUrl) {
                loadURL()
            }
        }

        // Settings and clients must be in place before the first load, or the first page would
        // load without them.
        setupWebView()
        loadURL()
        // The update check reports back through this activity's listener methods, such as
        // onNoUpdate.
        UpdateToLatest().checkLatestVersion(this, BuildConfig.APPLICATION_ID, this)
    }

    /**
     * Static state that outlives any one activity instance. oldUrl holds the last address that
     * failed to load, for the retry button; appPushUrl lets other code hand a new push address to
     * the running activity.
     */
    companion object {
        var oldUrl: String? = null
        var appPushUrl = MutableLiveData<String>()
    }

    /**
     * Back steps through the WebView history first. Only when there is no earlier page is the user
     * asked, through a GeneralDialog, whether to leave.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.mainView) != null) {
            val canGoBack = findViewById<WebView>(R.id.mainView)?.canGoBack()!!
            if (canGoBack) {
                findViewById<WebView>(R.id.mainView)?.goBack()
            }
            else if (!canGoBack) {
                val generalDialog = GeneralDialog
                    .newInstance(getString(R.string.exit_ralnerel_title),
                        getString(R.string.exit_ralnerel),
                        getString(R.string.yes),
                        getString(R.string.no),
                        false)

                generalDialog.show(supportFragmentManager, GeneralDialog.TAG)
            }
        }

        else {
            // Used when the WebView is not found; the same exit dialog appears, with the app name
            // as title.
            val generalDialog = GeneralDialog
                .newInstance(getString(R.string.app_name),
                    getString(R.string.exit_ralnerel_title),
                    getString(R.string.yes),
                    getString(R.string.no),
                    false)

            generalDialog.show(supportFragmentManager, GeneralDialog.TAG)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Update app dialogs
        if (requestCode == 100) {
            // Result of the update flow: a cancelled or aborted update hides the download dialog,
            // while success leaves it alone.
            when (resultCode) {
                Activity.RESULT_OK -> {
                }
                Activity.RESULT_CANCELED -> {
                    UpdateToLatest().hideDownloadDialog()
                }
                Activity.RESULT_FIRST_USER -> {
                    UpdateToLatest().hideDownloadDialog()
                }
            }
        } else if (requestCode == filePickerRequestCode) {
            // From Lollipop on, pages use the multi-file callback set in onShowFileChooser; older
            // versions read the single-Uri field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                var results = arrayOf<Uri>()
                // Check that the response is a good one
                if (resultCode == RESULT_OK) {
                    if (multipleValueCallback == null) {
                        return
                    }
                    // The camera gives no URI back; the page is answered with none.
                    val dataString = data?.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }
                    // An empty result is sent as null, which the WebView takes as a cancelled
                    // pick; answering at all, even with null, is what ends the page's pending
                    // request.
                    multipleValueCallback?.onReceiveValue(if (results.isNotEmpty()) results else null)
                    multipleValueCallback = null
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    multipleValueCallback?.onReceiveValue(null)
                    multipleValueCallback = null
                }
            } else {
                // Check that the response is a good one
                if (singleValueCallback == null) {
                    return
                }
                var result: Uri? = null
                if (data != null && resultCode == RESULT_OK) {
                    result = data.data
                }
                // Send the Uri to cancel the request
                singleValueCallback?.onReceiveValue(result)
                singleValueCallback = null
            }
        }
    }

    /**
     * Nothing needs to happen when the installed version is current.
     */
    override fun onNoUpdate() {}

    /**
     * Called when the user taps the in-app notification's button. The tapped URL becomes pushUrl,
     * and loadURL uses it unless a pending dynamic link takes priority.
     */
    override fun onButtonClick(url: String) {
        this.pushUrl = url

        loadURL()
    }

    // set notification channel
    private fun setNotificationChannel(notificationManager: NotificationManager) {
        // Channels exist only from Android O on. Creating a channel with an id that already exists
        // does not reset settings the user changed, so running this on every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            val notificationChannel = NotificationChannel("goldfishkaNotification",
                    "GoldFishka Notifications",
                    NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.apply {
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes)
                enableLights(true)
                lightColor = Color.parseColor("#439539")
                // Timings in milliseconds: wait 0, vibrate 500, pause 250, vibrate 500.
                vibrationPattern = longArrayOf(0, 500, 250, 500)
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(notificationChannel)

        } else {
            val notificationBuilder = NotificationCompat.Builder(applicationContext)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .build()

        }
    }


    private fun setupWebView() {
        // setupWebView expects R.id.mainView in activity_main; the !! throws at once if it is
        // missing.
        val webSettings: WebSettings? = findViewById<WebView>(R.id.mainView)!!.settings
        webSettings?.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            setSupportZoom(false)
            allowUniversalAccessFromFileURLs = false
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            userAgentString = userAgentString
            loadsImagesAutomatically = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // HTTP resources inside an HTTPS page are blocked rather than loaded.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            setAppCacheEnabled(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, third-party cookies are allowed per WebView; older versions only have
            // the global cookie switch.
            CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById<WebView>(R.id.mainView), true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        findViewById<WebView>(R.id.mainView)?.webChromeClient = object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap? {
                // Shows the app logo as the poster for a video whose poster the base client leaves
                // null.
                return if (super.getDefaultVideoPoster() == null) {
                    BitmapFactory.decodeResource(resources, R.drawable.logo)
                } else {
                    super.getDefaultVideoPoster()
                }
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // A second fullscreen request while one is showing closes the current view instead
                // of stacking a new one.
                if (mCustomView != null) {
                    onHideCustomView()
                    return
                }
                mCustomView = view
                // The view is added over the whole decor view with MATCH_PARENT, so it covers the
                // WebView and the rest of the layout.
                mCustomViewCallback = callback

                (window.decorView as FrameLayout).addView(mCustomView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            }

            override fun onHideCustomView() {
                (window.decorView as FrameLayout).removeView(mCustomView)
                mCustomView = null
                // onCustomViewHidden lets the WebView restore the element that went fullscreen.
                mCustomViewCallback!!.onCustomViewHidden()
                mCustomViewCallback = null
                findViewById<WebView>(R.id.mainView).clearFocus()
            }

            override fun onShowFileChooser(webView: WebView,
                                            filePathCallback: ValueCallback<Array<Uri>>,
                                            fileChooserParams: FileChooserParams): Boolean {

                //check permissions
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

                // Storage and camera permissions must all be granted before the chooser is
                // offered, since it includes a camera entry.
                val hasPermissions: Boolean = Utils().hasPermissions(webView.context, *permissions)

                if (!hasPermissions) {
                    // requesting permission to store
                    ActivityCompat.requestPermissions(webView.context as Activity, permissions, 666)
                    // Without permissions, the system request is shown and the base handling is
                    // returned. The callback is not kept, so the user must start the upload again
                    // after granting.
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                }

                // Stored so onActivityResult can answer it; the answer must come through this
                // exact callback.
                multipleValueCallback = filePathCallback

                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                val pickPhoto = Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                pickPhoto.type = "image/*"


                val documentsIntent = Intent(Intent.ACTION_GET_CONTENT)
                documentsIntent.addCategory(Intent.CATEGORY_OPENABLE)
                documentsIntent.type = "*/*"
                documentsIntent.putExtra(Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))

                val chooserIntent = Intent.createChooser(documentsIntent, getString(R.string.file_picker))
                // The camera and gallery intents appear as extra entries in the same chooser, next
                // to the document picker.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePictureIntent, pickPhoto))
                startActivityForResult(chooserIntent, filePickerRequestCode)

                // Returning true tells the WebView the callback will be answered later, from
                // onActivityResult.
                return true
            }
        }

        findViewById<WebView>(R.id.mainView)?.webViewClient = object : WebViewClient() {

            // Polls connectivity once a second. When the network returns, it posts a reload of the
            // WebView to the UI thread and ends. A Thread can be started only once, so this poll
            // runs at most once per client instance; an interrupt records the exception and stops
            // it.
            var checkConnection: Thread = object : Thread() {
                override fun run() {
                    var notConnected = true
                    while (notConnected) {
                        try {
                            sleep(1000)
                            if (isNetworkOnline) {
                                notConnected = false
                                val view = findViewById<WebView>(R.id.mainView) ?: break
                                view.post { findViewById<WebView>(R.id.mainView)?.reload() }
                            }
                        } catch (e: InterruptedException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            break
                        }
                    }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Kept in the companion so the retry button can load the same address again.
                oldUrl = failingUrl
                // Only these four error descriptions show the retry screen; other errors go
                // straight to the connection check and loader below.
                when (description) {
                    "net::ERR_CONNECTION_ABORTED", "net::ERR_TIMED_OUT", "net::ERR_INTERNET_DISCONNECTED", "net::ERR_HTTP_RESPONSE_CODE_FAILURE" -> {

                        val errorLayout = findViewById<ConstraintLayout>(R.id.errorLayout)
                        errorLayout.visibility = View.VISIBLE

                        findViewById<AppCompatButton>(R.id.errorRetry).setOnClickListener {

                            findViewById<ProgressBar>(R.id.networkRetry).visibility =
                                View.VISIBLE
                            // Retry reloads the failed address only when isNetworkOnline reports a
                            // usable network, then hides the error screen two seconds later on the
                            // main thread. When offline, the spinner is hidden again and the error
                            // screen stays.
                            val networkOnline = isNetworkOnline
                            if (networkOnline) {
                                findViewById<WebView>(R.id.mainView).loadUrl(oldUrl!!)
                                GlobalScope.launch(Dispatchers.Main) {
                                    val errorLayout = findViewById<ConstraintLayout>(R.id.errorLayout)
                                    delay(2000)
                                    errorLayout.visibility = View.GONE
                                }
                            } else if (!networkOnline)  findViewById<ProgressBar>(R.id.networkRetry).visibility = View.GONE

                        }
                        findViewById<AppCompatButton>(R.id.errorExit).setOnClickListener {
                            // finishAffinity closes this activity and every activity below it in
                            // the same task.
                            finishAffinity()
                        }

                    }
                }

                if (!isNetworkOnline) {
                    // The NEW-state check keeps the single thread from being started a second
                    // time, which would throw IllegalThreadStateException.
                    if (!checkConnection.isAlive && checkConnection.state == Thread.State.NEW) {
                        checkConnection.start()
                    }
                }

                // The loader stays visible until a later page commit or finish hides it.
                findViewById<ConstraintLayout>(R.id.loaderBackground)?.visibility = View.VISIBLE
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Handling URLs
                val link = Uri.parse(url)
                // Links whose host is on this list, or any URL containing "blog", open in another
                // app through ACTION_VIEW, and the WebView does not navigate.
                val host = link.host

                if (host != null) {
                    when {
                        host == "wa.me" || host == "www.instagram.com" || host == "instagram.com" ||
                            host == "www.facebook.com" || host == "facebook.com" || host == "twitter.com" ||
                            host == "www.wcgrb.co.za" || host == "www.ngb.org.za" ||
                            host == "www.responsiblegambling.co.za" || host == "sacoronavirus.co.za" ||
                            host == "www.affiliates-one.example" || host == "www.srij.turismodeportugal.pt" ||
                            host == "www.affiliates-two.example" || host == "downloads.app-vendor.example" ||
                            url.contains("blog") || host == "t.me" || host == "itunes.apple.com" ->
                        {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                            return true
                        }
                        host == "api.whatsapp.com" || host == "whatsapp.com" -> {

                            // The link becomes a plain-text share to the WhatsApp package, using
                            // the URL-decoded text after "text=". For example,
                            // "send?phone=1&text=Hi%20there" sends "Hi there". If the app is
                            // absent, startActivity throws and the link opens with ACTION_VIEW
                            // instead.
                            val whatsAppIntent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                `package` = "com.whatsapp"
                                putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(url.substringAfter("text="), "utf-8"))
                            }
                            try {
                                startActivity(whatsAppIntent)
                            } catch (ex: Exception) {
                                /*
                                 Failed to launch WhatsApp in the usual way
                                 Let android handle the link as usual
                                 */
                                val whatsAppIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(whatsAppIntent)
                            }

                            return true
                        }
                    }
                }

                // The schemes are matched with contains, so they are found anywhere in the URL,
                // not only at its start.
                if (url.contains("mailto:") || url.contains("tel:") || url.contains("callto:") || url.contains("sms:")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        // No app on this device takes the link; the page stays
                    }
                    return true
                }
                // The WebView loads any other URL itself.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The loader covers the page from the start of each navigation until the page is
                // first drawn or finishes.
                findViewById<ConstraintLayout>(R.id.loaderBackground)?.visibility = View.VISIBLE
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                // Hides the loader as soon as the new page is first drawn, before all resources
                // finish. This is only called from Android M on, so older versions rely on
                // onPageFinished.
                findViewById<ConstraintLayout>(R.id.loaderBackground)?.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Hide the app store download banners on the website
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Only the first element of each of the two classes is hidden, and the
                    // script's result is ignored.
                    findViewById<WebView>(R.id.mainView).evaluateJavascript(
                            "document.getElementsByClassName(\"playStore\")[0].style.display = \"none\"; document.getElementsByClassName(\"appleStore\")[0].style.display  = \"none\";",
                            null)
                }

                findViewById<ConstraintLayout>(R.id.loaderBackground)?.visibility = View.GONE
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Any certificate error cancels the load, so such a page is not shown.
                handler?.cancel()
            }

            // The device counts as online only if the active network offers internet, has been
            // validated and runs over cellular or Wi-Fi, so an Ethernet-only link reads as
            // offline. Before Android M it uses isConnectedOrConnecting of the active network, and
            // no active network gives false.
            val isNetworkOnline: Boolean
                get() {
                    var result = false
                    val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                        if (networkCapabilities != null) {
                            result = when {
                                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> {
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                }
                                else -> false
                            }
                        }
                    } else {
                        cm.run {
                            cm.activeNetworkInfo?.run {
                                result = isConnectedOrConnecting
                            }
                        }
                    }
                    return result
                }
        }
    }

    /**
     * The dynamic-link lookup is asynchronous, so the page loads later, in the success or failure
     * listener. Each call looks up the intent again and picks the start address from the fields'
     * current values.
     */
    private fun loadURL() {
        // Picks the start url and makes sure it contains the appType field
        try {
            // Retrieve a pending dynamic link
            Firebase.dynamicLinks
                .getDynamicLink(intent)
                .addOnSuccessListener { pendingDynamicLinkData: PendingDynamicLinkData? ->

                    val deepLink: String? = if (pendingDynamicLinkData != null) {
                        // A pending link without a query gets "?", otherwise "&". For example,
                        // ".../promo" becomes ".../promo?appType=android" and ".../promo?a=1"
                        // becomes ".../promo?a=1&appType=android". The result is saved so later
                        // launches can reuse it.
                        val connector = if (pendingDynamicLinkData.link?.query == null) "?" else "&"
                        val dynamicLink = "${pendingDynamicLinkData.link}${connector}appType=android"
                        userPreferences?.setDynamicLink(dynamicLink)
                        dynamicLink
                    }

                    else {
                        // Without a pending link, the order is: the stored link when there is no
                        // push URL and no intent action, then the push URL, then the app-link data
                        // for a VIEW action, then the fixed start string.
                        val link = userPreferences?.getDynamicLink()
                        if (!link.isNullOrEmpty() && pushUrl.isNullOrEmpty() && _appLinkAction == null) {
                            link
                        } else if (!pushUrl.isNullOrEmpty()) {
                            pushUrl
                        } else if (_appLinkAction != null && _appLinkAction!!.contains("VIEW")) {
                            if (_appLinkData != null) {
                                // setup app link
                                val _appLinkUri =
                                    _appLinkData!!.lowercase(Locale.getDefault())

                                if (_appLinkUri.contains("bookabet")) {
                                    _appLinkData
                                } else {
                                    _appLinkData
                                }
                            } else ""
                        } else {
                            getString(R.string.goldfishka_hard_url)
                        }
                    }
                    // The connector is "&" when the address already has a query and "?" otherwise.
                    val connector = when (deepLink?.contains("?")) {
                        true -> "&"
                        false -> "?"
                        else -> ""
                    }

                    var homeUrl = deepLink!!
                    if (!homeUrl.contains("appType")) {
                        // appType is added only when missing, so a pending link that already got
                        // it above is not extended twice.
                        homeUrl += "${connector}appType=android"
                    }

                    if (!homeUrl.contains("googleAdId")) {
                        homeUrl += ""
                    }

                    if (!homeUrl.contains("fingerPrint")) {
                        homeUrl += ""
                    }

                    // Doubled ampersands are collapsed. For example, "?a=1&" plus
                    // "&appType=android" loads as "?a=1&appType=android".
                    findViewById<WebView>(R.id.mainView)!!.loadUrl(homeUrl.replace("&&", "&"))

                }.addOnFailureListener { _ ->

                    val deepLink = getString(R.string.goldfishka_hard_url)
                    // When the lookup fails, the fixed start string is loaded as it is, without
                    // appType.
                    findViewById<WebView>(R.id.mainView)!!.loadUrl(deepLink)

                }
        } catch (e: PackageManager.NameNotFoundException) {
            // Errors thrown while starting the lookup are reported to Crashlytics, and the fixed
            // start string is loaded instead.
            FirebaseCrashlytics.getInstance().recordException(e)
            val deepLink = getString(R.string.goldfishka_hard_url)
            findViewById<WebView>(R.id.mainView)!!.loadUrl(deepLink)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)

            val deepLink = getString(R.string.goldfishka_hard_url)
            findViewById<WebView>(R.id.mainView)!!.loadUrl(deepLink)
        }
    }

}
