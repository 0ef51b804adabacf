/*
 * Runs a splash screen that shows an image ad or a third-party SDK ad under a countdown, then
 * reports the outcome to the builder's listener as success, skip, fail or click. The constructor
 * inflates the layout and hands this presenter, as the SplashCallback, to the controller. start()
 * adds the view, requests an ad and starts the once-per-second countdown on mhandler, while the
 * SplashCallback overrides swap in ad content and bind clicks. Every ending passes through
 * finishSplash, which stops the countdown before calling the listener. skipTextTime is shared with
 * the SDK error handlers, and onDestroy clears the Glide request and every posted callback.
 */
package com.vallelia.news.splashlibrary.ad

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import api.download.API_DownloadMgr
import api.splash.Splash_API_TT
import api.splash.Splash_API_TX
import api.webview.API_WebView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dotools.utils.AppUtils
import com.dotools.utils.NetUtils
import com.dotools.umlibrary.analytics.AnalyticsTracker
import com.vallelia.news.splashlibrary.R
import com.vallelia.news.splashlibrary.contract.SplashManager
import com.vallelia.news.splashlibrary.model.SplashAdHelper

import java.io.File
import java.util.HashMap

/**
 * The SplashCallback overrides below are the entry points for ad results, while the private
 * methods drive the countdown and the final listener call.
 */
class SplashPresenter(builder: SplashBuilder) : SplashManager.SplashCallback {

    /**
     * Uses the application context, so Glide requests are bound to the application rather than a
     * screen, which is why onDestroy clears them itself; throws if the builder's context is null.
     */
    override fun getContext(): Context {
        return mBuilder.context!!.applicationContext
    }

    private val mBuilder: SplashBuilder = builder

    /**
     * The countdown tick interval, in milliseconds.
     */
    private val countdownInterval = 1000

    private var layoutInflater: LayoutInflater? = null
    private var splashView: View? = null
    private var appIconView: ImageView? = null
    private var ggImageView: ImageView? = null
    private var skipText: TextView? = null
    /**
     * Seconds left on the countdown, also read by both SDK error paths to decide whether enough
     * time remains for onSdkFail.
     */
    private var skipTextTime = 6
    private var idoImageView: ImageView? = null
    private var bottomLayout: LinearLayout? = null
    private var otherLayout: ViewGroup? = null
    /**
     * Outcome the countdown reports on reaching zero; it stays EVENT_FAIL unless loadImage's image
     * becomes ready and sets EVENT_SUCCESS.
     */
    private var splashEvent = EVENT_FAIL
    /**
     * Set only by the skip label's click; it keeps the SDK end-of-display callbacks from reporting
     * success after a skip.
     */
    private var adInteracted = false

    /**
     * Built with the constructing thread's Looper, so the countdown, delayed click endings and
     * their view changes run on that thread.
     */
    private val mhandler = Handler()
    private var adController: com.vallelia.news.splashlibrary.presenter.SplashPresenter? = null
    private var adHelper: SplashAdHelper? = null

    /**
     * Target returned by Glide for the image ad, kept so onDestroy can clear that request.
     */
    private var drawableTarget: Target<Drawable>? = null

    /**
     * Runs in declaration order with the property initializers, so any field initViews sets must
     * be declared above this block, or its initializer would overwrite the value afterwards.
     */
    init {
        initViews()
    }

    private fun initViews() {
        if (adController == null) {
            adController = com.vallelia.news.splashlibrary.presenter.SplashPresenter()
        }
        if (adHelper == null) {
            adHelper = com.vallelia.news.splashlibrary.model.SplashAdHelper()
        }

        layoutInflater = LayoutInflater.from(mBuilder.context)
        // Inflated without a parent, so the root's layout_* attributes are not applied until
        // start() adds the view to the container.
        splashView = layoutInflater?.inflate(R.layout.splash_layout, null)
        appIconView = splashView?.findViewById(R.id.appIcon)
        appIconView?.setImageBitmap(AppUtils.getAppIcon(getContext(), getContext().packageName))
        ggImageView = splashView?.findViewById(R.id.GGImg)
        idoImageView = splashView?.findViewById(R.id.idoImg)
        skipText = splashView?.findViewById(R.id.skipText)
        bottomLayout = splashView?.findViewById(R.id.bottomLayout)
        otherLayout = splashView?.findViewById(R.id.otherLayout)
        bindSkipClick()
        // The adHelper!! cannot fail here because it was created just above.
        adController?.attach(adHelper!!, this)
    }

    private fun bindSkipClick() {
        // A skip marks the splash as interacted with, so neither SDK's end-of-display callback
        // also reports success.
        skipText?.setOnClickListener {
            adInteracted = true
            AnalyticsTracker.track(getContext(), "flash_skip")
            finishSplash(EVENT_SKIP)
        }
    }

    /**
     * Stores the value as well as showing it, so the countdown and error handlers read the same
     * number the user sees, e.g. time 3 puts 3 into the label.
     */
    private fun updateSkipText(time: Int) {
        skipTextTime = time
        skipText?.let {
            it.text = "跳过 %d".format(time)
        }
    }

    // Counts the skip timer down once per interval and ends the splash at zero
    private val updateTimeTask = object : Runnable {
        override fun run() {
            // Because start() posts this immediately, the first run drops 6 to 5; runs at about 1
            // to 5 seconds go down to 0, and the run at about 6 seconds ends the splash with
            // splashEvent.
            if (skipTextTime == 0) {
                finishSplash(splashEvent)
            } else {
                updateSkipText(--skipTextTime)
                mhandler.postDelayed(this, countdownInterval.toLong())
            }
        }
    }

    private fun finishSplash(event: String) {

        // Removing the countdown first keeps the timer from reporting a second outcome after this
        // one; an event string outside the four constants only stops the timer.
        mhandler.removeCallbacks(updateTimeTask)

        when (event) {
            EVENT_SUCCESS -> mBuilder.listener.onSuccess()
            EVENT_SKIP -> mBuilder.listener.onSkip()
            EVENT_FAIL -> mBuilder.listener.onFail()
            EVENT_CLICK -> mBuilder.listener.onClick()
        }
    }

    fun onDestroy() {
        if (drawableTarget != null) {
            // Clears the image request so a late load does not reach ggImageView after teardown.
            Glide.with(getContext()).clear(drawableTarget)
        }
        adController?.reset()
        // A null token removes every pending runnable, including the countdown and the 500 ms
        // click endings.
        mhandler.removeCallbacksAndMessages(null)
    }

    fun start() {
        // Without a network the view is never added and the listener gets onFail at once.
        if (NetUtils.isNetworkAvailable(getContext())) {
            mBuilder.container.addView(splashView)
            adController?.requestAd()
            // Posted, not delayed, so the label shows 5 right away.
            mhandler.post(updateTimeTask)
        } else {
            AnalyticsTracker.track(getContext(), "no_internet")
            Log.e(TAG, "No NetWork")
            finishSplash(EVENT_FAIL)
        }
    }

    override fun loadSdk(sdkType: String) {
        // Tracked for every sdkType; a type matching neither branch is otherwise ignored, leaving
        // the countdown, if running, to end the splash.
        AnalyticsTracker.track(getContext(), "flash_pullsucceedsdk")
        when (sdkType) {
            TYPE_TT -> {
                val ttsdk = Splash_API_TT.getInstance()
                if (ttsdk != null) {

                    // Local to this call and captured by the listener, so each load gets its own
                    // click flag.
                    var ttSplashFinished = false
                    ttsdk.LoadSplash(
                        mBuilder.context,
                        mBuilder.ttAppId,
                        mBuilder.ttPosId,
                        object : Splash_API_TT.SplashListener {
                            override fun onLoaged(splashView: View?) {
                                AnalyticsTracker.track(
                                    getContext(),
                                    "jrtt_pullsucceed"
                                )
                                // Once the SDK view is loaded the countdown stops, so the splash
                                // then ends only through the SDK's callbacks or the skip label.
                                mhandler.removeCallbacks(updateTimeTask)
                                idoImageView?.visibility = View.GONE
                                bottomLayout?.visibility = View.GONE
                                otherLayout?.addView(splashView)
                            }

                            override fun onShow(splashView: View?, status: Int) {
                                AnalyticsTracker.track(
                                    getContext(),
                                    "jrtt_show"
                                )
                            }

                            override fun onError(code: Int, message: String?) {
                                Log.e(TAG, "JRTTError:" + code + " " + message)
                                val trackmap: MutableMap<String, String> = HashMap()
                                trackmap["error"] = "$code:$message"
                                AnalyticsTracker.trackWithParams(
                                    getContext(),
                                    "jrtt_pullfaild",
                                    trackmap
                                )
                                // The retry rule keys on seconds left: with 3 left the controller
                                // gets onSdkFail, with 1 left the splash fails through onFail.
                                if (skipTextTime >= 2) {
                                    adController?.onSdkFail()
                                } else {
                                    onFail("JRTTFail Time is less than 2 seconds")
                                }
                            }

                            override fun onTimeout() {
                                Log.e(TAG, "JRTTnTimeout")
                                AnalyticsTracker.track(
                                    getContext(),
                                    "jrtt_timeout"
                                )
                                finishSplash(EVENT_FAIL)
                            }

                            override fun onClicked(splashView: View?, status: Int) {
                                AnalyticsTracker.track(
                                    getContext(),
                                    "jrtt_click"
                                )
                                // Marks the click before the delayed ending so onTimeOver,
                                // arriving in those 500 ms, does not also report success.
                                ttSplashFinished = true
                                mhandler.postDelayed({
                                    finishSplash(EVENT_CLICK)
                                }, 500)
                            }

                            override fun onSkip() {
                                AnalyticsTracker.track(getContext(), "jrtt_skip")
                                finishSplash(EVENT_SKIP)
                            }

                            override fun onTimeOver() {
                                // Success is reported only when neither an SDK click nor the skip
                                // label has ended the splash.
                                if (!ttSplashFinished) {
                                    if (!adInteracted) {
                                        finishSplash(EVENT_SUCCESS)
                                    }
                                }
                            }
                        })
                } else {
                    Log.e(TAG, "No JRTT SDK")
                    // A missing SDK instance is reported as success rather than failure.
                    finishSplash(EVENT_SUCCESS)
                }
            }

            // Both type strings use the same SDK path.
            TYPE_TX, TYPE_TX_FIRST -> {
                val tx = Splash_API_TX.getInstance()
                if (tx != null) {
                    var splashFinished = false

                    // The SDK is given otherLayout and skipText, so it renders into the
                    // presenter's own views and label.
                    tx.SplashTx(
                        mBuilder.context,
                        otherLayout,
                        skipText,
                        mBuilder.gdtAppId,
                        mBuilder.gdtPosId,
                        object : Splash_API_TX.SplashListener {
                            override fun onPresent() {
                                AnalyticsTracker.track(
                                    getContext(),
                                    "gdt_pullsucceed"
                                )
                                // Stops the countdown and shows skipText, whose display and ending
                                // are then left to the SDK callbacks.
                                mhandler.removeCallbacks(updateTimeTask)
                                skipText?.visibility = View.VISIBLE
                                idoImageView?.visibility = View.GONE
                                bottomLayout?.visibility = View.GONE
                            }

                            override fun onDismissed() {
                                AnalyticsTracker.track(getContext(), "gdt_show")
                                // splashFinished is set by onClick, so a dismissal after a click
                                // does not also report success.
                                if (!splashFinished) {
                                    if (!adInteracted) {
                                        finishSplash(EVENT_SUCCESS)
                                    }
                                }
                            }

                            override fun onFailed(code: String, msg: String) {
                                Log.e(TAG, "GDTFail:" + code + ":" + msg)
                                val trackmap: MutableMap<String, String> = HashMap()
                                trackmap["error"] = "$code:$msg"
                                AnalyticsTracker.trackWithParams(
                                    getContext(),
                                    "gdt_pullfailed",
                                    trackmap
                                )

                                // Only these five codes get the seconds-left rule used for the
                                // other SDK; any other code fails at once.
                                when (code) {
                                    "5001" -> {
                                        if (skipTextTime >= 2) {
                                            adController?.onSdkFail()
                                        } else {
                                            onFail("GdtFail Time is less than 2 seconds")
                                        }
                                    }

                                    "6000" -> {
                                        if (skipTextTime >= 2) {
                                            adController?.onSdkFail()
                                        } else {
                                            onFail("GdtFail Time is less than 2 seconds")
                                        }
                                    }

                                    "3003" -> {
                                        if (skipTextTime >= 2) {
                                            adController?.onSdkFail()
                                        } else {
                                            onFail("GdtFail Time is less than 2 seconds")
                                        }
                                    }

                                    "5004" -> {
                                        if (skipTextTime >= 2) {
                                            adController?.onSdkFail()
                                        } else {
                                            onFail("GdtFail Time is less than 2 seconds")
                                        }
                                    }

                                    "2001" -> {
                                        if (skipTextTime >= 2) {
                                            adController?.onSdkFail()
                                        } else {
                                            onFail("GdtFail Time is less than 2 seconds")
                                        }
                                    }
                                    else -> {
                                        onFail("GdtFail  Other")
                                    }
                                }
                            }

                            override fun onClick() {
                                // Set before the 500 ms delay so onDismissed in that window skips
                                // the success report.
                                splashFinished = true
                                AnalyticsTracker.track(
                                    getContext(),
                                    "gdt_click"
                                )
                                mhandler.postDelayed({
                                    Log.e(TAG, "onClick")
                                    finishSplash(EVENT_CLICK)
                                }, 500)
                            }
                        })
                } else {
                    Log.e(TAG, "No GDT SDK")
                    // As in the other SDK branch, a missing instance counts as success.
                    finishSplash(EVENT_SUCCESS)
                }
            }
        }
    }

    override fun loadImage(picUrl: String, AdId: String) {
        // The request starts when into() is called below; both listener methods return false so
        // Glide still applies its own failure handling or sets the drawable.
        val target = Glide.with(getContext()).load(picUrl).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                Log.e(TAG, getContext().getString(R.string.loadimgerror).toString())
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                idoImageView?.visibility = View.GONE
                skipText?.visibility = View.VISIBLE
                // Rebinding here makes the skip label end the splash once the image ad is on
                // screen.
                bindSkipClick()
                val trackmap: MutableMap<String, String> = HashMap()
                trackmap["AdId"] = AdId
                AnalyticsTracker.trackWithParams(
                    getContext(),
                    "flash_show",
                    trackmap
                )

                // Animated ads play only once
                try {
                    // Non-bitmap resources are cast to GifDrawable and limited to one loop; a
                    // drawable of another type throws on the cast and is only logged.
                    if (resource !is BitmapDrawable) {
                        (resource as GifDrawable?)?.setLoopCount(
                            1
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                // From here the countdown's end reports success instead of failure.
                splashEvent = EVENT_SUCCESS
                return false
            }
        })
        // ggImageView must already be inflated; the returned target is what onDestroy clears.
        drawableTarget = target.into(ggImageView!!)
    }

    override fun bindDownloadClick(
        apkUrl: String,
        title: String,
        packageName: String,
        iconUrl: String,
        adType: Int,
        adID: String
    ) {
        // The listener is notified before the download starts, so the click ending does not wait
        // on file setup.
        ggImageView?.setOnClickListener {
            val trackmap: MutableMap<String, String> = HashMap()
            // The ad type becomes the key, e.g. adType 2 and adID "x" track {"2": "x"}.
            trackmap[adType.toString()] = adID
            AnalyticsTracker.trackWithParams(
                getContext(),
                "flash_click",
                trackmap
            )
            finishSplash(EVENT_CLICK)
            if (API_DownloadMgr.getInstance() != null) {
                // dirPath ends with a separator, so dirPath + fileName below names the same file
                // as File(dir, fileName).
                val dirPath =
                    Environment.getExternalStorageDirectory().toString() + File.separator + "IBOX" + "/download/"
                val dir: File = File(dirPath)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                // Only the last path segment of packageName is kept, e.g. "a/b" gives "b_1000.apk"
                // when the clock reads 1000 seconds.
                val fileName =
                    File(packageName).name + "_" + (System.currentTimeMillis() / 1000).toString() + ".apk"
                val file = File(dir, fileName)
                // The download goes ahead only if the resolved file lies inside the download
                // directory; otherwise the click only logs after the listener was already told.
                if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    Log.e(TAG, "Invalid download file name: $fileName")
                    return@setOnClickListener
                }
                val filePath = dirPath + fileName
                API_DownloadMgr.getInstance().addNewDownload(
                    apkUrl,
                    title,
                    filePath,
                    packageName,
                    iconUrl,
                    true,
                    null,
                    API_DownloadMgr.DL_TYPE.Flash,
                    mBuilder.context
                )
            } else {
                // Without a download manager the APK URL is handed to NetUtils.openUrl.
                NetUtils.openUrl(mBuilder.context, apkUrl)
            }
        }
    }

    override fun bindWebClick(webUrl: String, adType: Int, adID: String) {
        ggImageView?.setOnClickListener {
            val trackmap: MutableMap<String, String> = HashMap()
            trackmap[adType.toString()] = adID
            AnalyticsTracker.trackWithParams(
                getContext(),
                "flash_click",
                trackmap
            )
            // As with downloads, the listener hears the click before the page opens.
            finishSplash(EVENT_CLICK)
            if (API_WebView.getInstance() != null) {
                API_WebView.getInstance().startWebViewActivity(mBuilder.context, webUrl)
            } else {
                NetUtils.openUrl(mBuilder.context, webUrl)
            }
        }
    }


    /**
     * Common failure exit: the message is logged and tracked under "error" before the listener's
     * onFail.
     */
    override fun onFail(message: String) {
        Log.e(TAG, message)
        val trackmap: MutableMap<String, String> = HashMap()
        trackmap["error"] = message
        AnalyticsTracker.trackWithParams(
            getContext(),
            "flash_failed",
            trackmap
        )
        finishSplash(EVENT_FAIL)
    }

    companion object {
        private const val TAG = "DOSPLASH"

        /**
         * These four strings are the only events finishSplash passes on to the listener.
         */
        private const val EVENT_SUCCESS = "SplashSuccess"
        private const val EVENT_SKIP = "SplashSkip"
        private const val EVENT_FAIL = "SplashFail"
        private const val EVENT_CLICK = "SplashClick"

        /**
         * Matched against the sdkType given to loadSdk; TYPE_TX and TYPE_TX_FIRST share one
         * branch.
         */
        private const val TYPE_TT = "TOUTIAO"
        private const val TYPE_TX = "GDT"
        private const val TYPE_TX_FIRST = "FIRST_GDT"
    }
}
