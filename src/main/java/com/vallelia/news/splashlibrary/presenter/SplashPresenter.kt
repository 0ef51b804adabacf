/*
 * Picks and shows a splash ad from a list of ad entries returned by the model. requestAd asks the
 * model to fetch the list; a successful response with status 200 goes to handleResponse, and every
 * other outcome falls back to loadCachedData, which reads the model's stored response. Both paths
 * pick an entry by the index kept in AdIndexHelper, wrapping it to 0 when it is out of range, and
 * pass it to showAdAt. showAdAt either asks the view to load an SDK ad or shows a self-run image
 * ad. When an SDK ad fails, the view calls onSdkFail, which uses shownIndex and sequenceIndex to
 * choose the next SDK or the self-run fallback.
 */
package com.vallelia.news.splashlibrary.presenter

import android.util.Log
import com.splash.ad.index.AdIndexHelper
import com.dotools.utils.PackageUtils
import com.dotools.umlibrary.AnalyticsTracker
import com.google.gson.Gson
import com.vallelia.news.splashlibrary.callback.ResponseCallback
import com.vallelia.news.splashlibrary.base.SplashManager
import com.vallelia.news.splashlibrary.bean.BeanResponse
import java.util.HashMap

/**
 * Holds the model and the view only after attach. Most methods dereference the view with !!, so
 * attach must run before requestAd or onSdkFail.
 */
class SplashPresenter : SplashManager.BasePresenter() {

    /**
     * Source of the remote ad list and of the cached copy read by loadCachedData and onSdkFail;
     * reset clears it.
     */
    private var model: SplashManager.SplashAdSource? = null

    /**
     * Receives every display decision (SDK load, click or download ad, image, message) and
     * supplies the Context used for analytics and the stored index.
     */
    private var view: SplashManager.SplashCallback? = null

    // position in the "sequence" list of SDKs, advanced on every SDK failure
    private var sequenceIndex = 0

    // the entry that showAdAt last showed, which onSdkFail falls back from
    private var shownIndex = 0

    /**
     * Must be called before any other method, since the rest reach the view through view!!.
     */
    fun attach(modelBase: SplashManager.SplashAdSource, viewBase: SplashManager.SplashCallback) {
        this.model = modelBase
        this.view = viewBase
    }

    /**
     * Restarts the SDK sequence at its first entry; shownIndex is left as it is, and showAdAt
     * overwrites it on the next display.
     */
    fun reset(){
        model?.run {
            clearData()
            clearListeners()
        }
        sequenceIndex = 0
    }

    /**
     * Passes the view's context, the endpoint, the channel, the package name, the version code as
     * a string, and a callback whose outcomes all end in handleResponse, loadCachedData or a view
     * message.
     */
    fun requestAd() {
        model?.apply {
            this.fetch(view!!.context, "https://screen.api.splash.example:421/SupportService/GetScreenSupports?time=", PackageUtils.getUmengChannel(view!!.context), view!!.context.packageName, PackageUtils.getVersionCode(view!!.context).toString(), object : ResponseCallback {
                override fun onSuccess(responseJson: String) {
                    if (view != null) {
                        // An empty body counts as a failed pull: it is tracked as flash_pullfailed
                        // and the cached response is used instead.
                        if (responseJson != "") {
                            try {
                                if(view?.context != null) {
                                    AnalyticsTracker.trackEvent(view!!.context,"flash_pullsucceed")
                                    // A parse failure here or a missing field in handleResponse's
                                    // caller lands in the catch below, which also falls back to
                                    // the cache.
                                    val response: BeanResponse = Gson().fromJson(responseJson, BeanResponse::class.java)
                                    // Only status 200 uses the fresh data; any other code logs the
                                    // code and errorMsg and then shows the cached ad.
                                    if(response.statusCode == 200){
                                        handleResponse(response)
                                    }else{
                                        val map = HashMap<String,String>()
                                        map["error"] = "Response: code:${response.statusCode} msg:${response.errorMsg}"
                                        AnalyticsTracker.trackEventWithParams(view!!.context,"flash_pullfailed",map)
                                        loadCachedData()
                                    }
                                }else{
                                    view!!.showMessage("onSuccess View Context Is NULL")
                                }
                            } catch (e: Exception) {
                                val map = HashMap<String,String>()
                                map["error"] = e.message.toString()
                                AnalyticsTracker.trackEventWithParams(view!!.context,"flash_pullfailed",map)
                                Log.e("DOSPLASH", "JSONException:" + e.message)
                                loadCachedData()
                            }
                        } else {
                            val map = HashMap<String,String>()
                            map["error"] = " ResponseJson is NULL"
                            AnalyticsTracker.trackEventWithParams(view!!.context,"flash_pullfailed",map)
                            Log.e("DOSPLASH", "ResponseJson is NULL")
                            loadCachedData()
                        }
                    } else {
                        view!!.showMessage("onSuccess View  Is NULL")
                    }
                }

                // Network or request failures tracked as flash_pullfailed and then served from the
                // cache, when the view and its context are present.
                override fun onFail(errMsg: String) {
                    view?.apply {
                        if(this.context != null) {
                            val map = HashMap<String,String>()
                            map["error"] = errMsg
                            AnalyticsTracker.trackEventWithParams(view!!.context,"flash_pullfailed",map)
                            Log.e("DOSPLASH", errMsg)
                            loadCachedData()
                        }else{
                            view!!.showMessage("onFail View Context  Is NULL")
                        }
                    } ?:let {
                        view!!.showMessage("onFail View  Is NULL")
                    }
                }

            })
        }
    }

    /**
     * Rotates through the entries: with 3 entries and a stored index of 5, entry 0 is used and 1
     * is saved, so the next launch shows entry 1.
     */
    private fun handleResponse(response: BeanResponse) {
        try {
            if (response.data.size > 0) {
                var index = AdIndexHelper.getIndex(view!!.context)
                if (index > response.data.size - 1) {
                    index = 0
                }
                val splashData: BeanResponse.DataBean = response.data[index]
                // A closed entry still advances the stored index, so the next launch tries the
                // following entry.
                if (splashData.isAdIsOpen) {
                    showAdAt(response, index)
                } else {
                    view!!.showMessage("AD Switch Close")
                }
                // Only the fresh-data path advances the rotation; the cached path in
                // loadCachedData reads the index without saving it.
                AdIndexHelper.saveIndex(view!!.context, index + 1)
            } else {
                view!!.showMessage("Success Data Size IS 0")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            view!!.showMessage(e.message.toString())
        }
    }

    /**
     * Fallback when the pull fails: shows the entry at the stored index from the cached response,
     * or reports that there is no cache or no entries.
     */
    private fun loadCachedData() {
        model?.also {
            val response = it.getCachedResponse(view!!.context)
            if(response != null){
                if (response.data.size > 0) {
                    var index = AdIndexHelper.getIndex(view!!.context)
                    // Wraps an out-of-range index to 0, as in handleResponse, but does not check
                    // isAdIsOpen before showing.
                    index = if(index > response.data.size - 1) 0 else index
                    showAdAt(response,index)
                }else{
                    view!!.showMessage("PullFail CacheData Size IS 0")
                }
            }else{
                view!!.showMessage("PullFail NoCache")
            }
        }?:run{
            view!!.showMessage("Model Is Null")
        }
    }

    /**
     * Called when an SDK ad fails. It reloads the cached response and re-reads the entry that
     * showAdAt last showed, through shownIndex. A sequence entry moves on to its next SDK, and any
     * other entry shows its self-run ad.
     */
    fun onSdkFail() {
        try {
            model?.also {
                val response = it.getCachedResponse(view!!.context)
                if(response != null){
                    if (response.data.size > 0) {
                        // Uses shownIndex rather than the stored rotation index, because
                        // handleResponse has already advanced that one.
                        var index = shownIndex
                        index = if(index > response.data.size - 1) 0 else index
                        val splashData: BeanResponse.DataBean = response.data[index]
                        // With sequence ["A","B"], A was loaded first; the first failure raises
                        // sequenceIndex to 1 and loads B, and the second raises it to 2 and shows
                        // the self ad.
                        if(splashData.adSupportType == "THREE_PARTY_SEQUENCE"){
                            sequenceIndex++
                            val sequence = splashData.extendDataMap["sequence"] as ArrayList<String>
                            // every SDK of the sequence failed: fall back to the self-run ad
                            if(sequenceIndex == sequence.size){
                                val selfData = splashData.extendDataMap["self"] as Map<String,String>
                                // substring(0, 6) throws if adVid has fewer than six characters; the
                                // catch below reports it through showMessage.
                                val adSource = splashData.adVid!!.substring(0,6)
                                val imageUrl: String = selfData["mtImage"]!!
                                val jumpUrl: String = selfData["mtUrl"]!!
                                val pkg: String? = selfData["mtPackageName"]
                                val mtType: String? = selfData["mtType"]
                                if (mtType == "OPEN") {
                                    view!!.showClickAd(jumpUrl, index,adSource)
                                } else {
                                    view!!.showDownloadAd(
                                        jumpUrl, selfData["mtName"]!!, pkg!!, selfData["mtIcon"]!!, index,adSource
                                    )
                                }
                                AnalyticsTracker.trackEvent(view!!.context, "flash_ziying_show")
                                view!!.showImage(imageUrl,adSource)
                            }else{
                                // A further failure after the self ad makes sequenceIndex exceed
                                // the list size and index past it; the catch turns that into
                                // showMessage.
                                view?.loadSdkAd(sequence[sequenceIndex])
                            }
                        }else{
                            // Non-sequence SDK types fall back to the same oldSelfDataMap fields
                            // that showAdAt uses for self-run entries.
                            val selfData = splashData.oldSelfDataMap
                            val adSource = splashData.adVid!!.substring(0,6)
                            val imageUrl: String = selfData["mtImage"]!!
                            val jumpUrl: String = selfData["mtUrl"]!!
                            val pkg: String? = selfData["mtPackageName"]
                            val mtType: String? = selfData["mtType"]
                            if (mtType == "OPEN") {
                                view!!.showClickAd(jumpUrl, index,adSource)
                            } else {
                                view!!.showDownloadAd(
                                    jumpUrl, selfData["mtName"]!!, pkg!!, selfData["mtIcon"]!!, index,adSource
                                )
                            }
                            view!!.showImage(imageUrl,adSource)
                        }
                    }else{
                        view!!.showMessage("SDKFail CacheData Size IS 0")
                    }
                }else{
                    view!!.showMessage("SDKFail CacheData IS NULL")
                }
            }?:let{
                view!!.showMessage("SDKFail Model Is Null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            view!!.showMessage(e.message.toString())
        }
    }

    // SDK types are passed to the view, any other type is shown as a self-run ad
    private fun showAdAt(response: BeanResponse,index: Int){
        // Records which entry is being shown before any branch runs, so onSdkFail can find it even
        // if a later step throws.
        try {
            shownIndex = index
            val splashData: BeanResponse.DataBean = response.data[index]
            when (splashData.adSupportType) {
                "GDT" -> {
                    view!!.loadSdkAd("GDT")
                }
                "FIRST_GDT" -> {
                    view!!.loadSdkAd("FIRST_GDT")
                }
                "THREE_PARTY_SEQUENCE" -> {
                    // Starts a sequence at its first SDK, matching sequenceIndex 0 after reset;
                    // onSdkFail walks the rest.
                    val sequence = splashData.extendDataMap["sequence"] as ArrayList<String>
                    view!!.loadSdkAd(sequence[0])
                }
                "TOUTIAO" -> {
                    view!!.loadSdkAd("TOUTIAO")
                }
                else -> {
                    val selfData = splashData.oldSelfDataMap
                    // The first six characters of adVid are passed as the source tag to every view
                    // call for this ad.
                    val adSource = splashData.adVid!!.substring(0,6)
                    val imageUrl: String = selfData["mtImage"]!!
                    val jumpUrl: String = selfData["mtUrl"]!!
                    val pkg: String? = selfData["mtPackageName"]
                    val mtType: String? = selfData["mtType"]
                    // mtType "OPEN" shows a link ad. Any other value, including a missing one,
                    // shows a download ad, which also requires mtName, mtPackageName and mtIcon.
                    if (mtType == "OPEN") {
                        view!!.showClickAd(jumpUrl, index,adSource)
                    } else {
                        view!!.showDownloadAd(
                            jumpUrl, selfData["mtName"]!!, pkg!!, selfData["mtIcon"]!!, index,adSource)
                    }
                    view!!.showImage(imageUrl,adSource)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            view!!.showMessage(e.message.toString())
        }
    }
}
