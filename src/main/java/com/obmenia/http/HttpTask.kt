/*
 * Sends one HTTP request per execute call through a newly built OkHttp client and hands the
 * outcome back on the main thread. Callers set params, GET or POST, token use and pure mode with
 * chained setters before execute. Execute then turns params into query parameters, a JSON body or
 * a multipart form. A 2xx response goes through handleResponse, which unwraps a server envelope,
 * or through handlePureResponse, which parses the whole body. notifySuccess and notifyError call
 * responseListener first and then the onSuccess or onError hooks, so a listener must be set before
 * execute to see the result.
 */
package com.obmenia.http

import android.text.TextUtils
import com.obmenia.http.log.LogInterceptor
import com.obmenia.ktx.extension.mediaType
import com.obmenia.utils.AppContext
import com.obmenia.utils.BusinessException
import com.obmenia.utils.DeviceUtil
import com.obmenia.utils.LocaleUtil
import com.obmenia.utils.PreferenceUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.repository.UserInfoRepository
import com.obrovan.utils.ResponseListener
import com.google.gson.Gson
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * http请求的基类
 */
open class HttpTask<T>(
    private val url: String,
    private val resultType: Type
) {

    /**
     * Lets callers pass a Class, which is itself a Type, so Gson can later decode into it.
     */
    constructor(url: String, resultClass: Class<T>) : this(url, resultClass as Type)

    companion object {
        // PRO_URL is fixed once, when the companion initialises, from LocaleUtil.isInChina at that
        // moment; later locale changes don't alter it.
        @JvmField
        val PRO_URL = if (LocaleUtil.isInChina()) {
            "https://api-cn.app.example"
        } else {
            "https://api.app.example"
        }

        private const val DEV_URL = "https://api.app.example"

        // Kotlin callers read URL and method as properties; the functions stay for the others.
        @get:JvmName("url")
        val URL: String get() = getURL()

        fun getPRO_URL(): String {
            return PRO_URL
        }

        fun getURL(): String {
            if (LogUtil.isDebug()) {
                val saveUrl = PreferenceUtil.open(AppContext.getAppContext())
                    .getString("server_url", null)
                if (!TextUtils.isEmpty(saveUrl)) {
                    return saveUrl!!
                }

                if ("DEV".equals(BuildConfig.EVN, true)) {
                    return DEV_URL
                }

                if (BuildConfig.EVN.startsWith("PR")) {
                    val env = BuildConfig.EVN
                        .lowercase(Locale.getDefault())
                    return String.format(
                        Locale.ENGLISH,
                        "https://preview-api-%s.example",
                        env
                    )
                } else {
                    return getPRO_URL()
                }
            }
            return getPRO_URL()
        }

        /**
         * 是否开启上报
         */
        private const val REPORT_ENABLE = false
        // Log tags shared with the log interceptor and with the retry logging in callOrThrow.
        const val REQUEST_TAG = "Elisi-Request"
        const val RESPONSE_TAG = "Elisi-Response"
    }

    /**
     * A repeated key overwrites the earlier value. Because this is a HashMap, query parameters and
     * JSON keys come out in hash order, not insertion order.
     */
    private val params: MutableMap<String, Any> = HashMap<String, Any>()

    /**
     * One id per task instance, sent as elisi-request-id; executing the same task twice reuses it.
     */
    private val requestId = UUID.randomUUID().toString()

    private var withToken = true //请求携带token

    /**
     * Called on the main thread before onSuccess or onError; callOrThrow replaces whatever
     * listener is set here.
     */
    var responseListener: ResponseListener<T>? = null

    /**
     * 不解析框架参数,直接解析整个响应
     */
    private var pureRequest = false

    /**
     * Defaults to POST.
     */
    private var methodGet: Boolean = false

    private var startTimeMs: Long = 0

    /**
     * 是否开启ApiReporter上报
     */
    open fun needReport(): Boolean {
        return true
    }

    /**
     * Chooses the envelope handleResponse expects: true reads code and result, false reads status
     * and decodes the whole body.
     */
    open fun isV1() = true

    fun param(key: String, value: Any): HttpTask<T> {
        params[key] = value
        return this
    }

    /**
     * Reading this property switches the task to GET, so it acts as a setter even though it looks
     * like a getter.
     */
    @get:JvmName("method")
    val method: HttpTask<T> get() = getMethod()

    fun getMethod(): HttpTask<T> {
        this.methodGet = true
        return this
    }

    fun postMethod(): HttpTask<T> {
        this.methodGet = false
        return this
    }

    fun withToken(value: Boolean): HttpTask<T> {
        withToken = value
        return this
    }

    fun pureRequest(value: Boolean): HttpTask<T> {
        this.pureRequest = value
        return this
    }

    fun execute(): HttpTask<T> {
        this.startTimeMs = System.currentTimeMillis()
        val requestBuilder = Request.Builder()
            .url(url)
            .header(
                "lang",
                DeviceUtil.getLanguageForApiRequest()
            )
            .header("elisi-request-id", requestId)
            .header("Content-Type", "application/json")

        val token = UserInfoRepository.getToken()
        // The Authorization header is added only when withToken is on and a non-empty token
        // exists; otherwise the request goes out without it.
        if (withToken && !token.isNullOrEmpty()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }

        var request: Request
        if (methodGet) {
            // Throws before anything is enqueued if url is not a valid http or https URL. Query
            // parameters already in url are kept, and params are appended after them.
            val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()
            for ((key, value) in params) {
                // addQueryParameter encodes the value itself.
                urlBuilder.addQueryParameter(key, value.toString())
            }
            request = requestBuilder
                .url(urlBuilder.build())
                .build()
        } else {
            // A single File value anywhere in params switches the whole body to multipart;
            // otherwise all values go into one JSON object.
            val fileData = params.filter { it.value is File }
            request = requestBuilder
                .post(if (fileData.isNotEmpty()) createMultipartFormBody() else createJsonRequestBody())
                .build()
        }

        val logInterceptor = LogInterceptor(LogUtil.isDebug(), false)
            .requestTag(REQUEST_TAG)
            .responseTag(RESPONSE_TAG)

        // A new client is built for each call, with 60-second limits for connect, write, read and
        // the whole call; interceptors run in the order they are added.
        val builder = OkHttpClient.Builder()
            .addInterceptor(ApiReporterInterceptor())
            .addInterceptor(logInterceptor)
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)

        // OkHttp calls back on its own worker thread, which is why results are posted through
        // MainScope below.
        builder.build().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                notifyError(-1, "NETWORK_ERROR", e.localizedMessage ?: "", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // Non-2xx responses are reported with errorCode "HTTP_ERROR" and the status number
                // as the message. The body is never read, only closed.
                if (!response.isSuccessful) {
                    response.close()
                    notifyError(
                        response.code, "HTTP_ERROR",
                        "${response.code}", null
                    )
                    return
                }
                // Only 2xx responses reach here; pure mode skips the envelope check.
                if (pureRequest) {
                    handlePureResponse(response)
                } else {
                    handleResponse(response)
                }
            }
        })
        return this
    }

    private fun createMultipartFormBody(): RequestBody {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        val fileData = params.filter { it.value is File }
        for ((key, value) in fileData) {
            val file = value as File
            val mediaType = file.mediaType()?.toMediaType()
            // Each file part is sent under the form field name file, with the params key as its
            // filename and the file's media type when one is found. Other values become plain text
            // fields through string templating.
            builder.addFormDataPart("file", key, file.asRequestBody(mediaType))
        }
        val otherData = params.filter { it.value !is File }
        for ((key, value) in otherData) {
            builder.addFormDataPart(key, "$value")
        }
        return builder.build()
    }

    private fun createJsonRequestBody(): RequestBody {
        val obj = JSONObject()
        for ((key, value) in params) {
            obj.put(key, value)
        }
        return obj.toString().toRequestBody("application/json".toMediaType())
    }

    /**
     * Decodes the server envelope and turns any failure into notifyError. For example,
     * {"code":401,"message":"expired"} reports errorCode 401 with message expired, while an
     * unparseable body reports an empty errorCode and the JSON exception's message.
     */
    private fun handleResponse(response: Response) {
        try {
            if (!response.isSuccessful) {
                throw BusinessException("HttpCode-" + response.code, "http code error")
            }
            val responseStr = response.body?.string()
            if (responseStr.isNullOrEmpty()) {
                throw RuntimeException("response str is null")
            }
            val resultObj = JSONObject(responseStr)
            if (isV1()) {
                // A missing code reads as 0 and so fails like any other non-200 code.
                val code = resultObj.optInt("code")
                if (code != 200) {
                    throw BusinessException(
                        code.toString(),
                        resultObj.optString("message")
                    )
                }
                // optString returns a nested JSON value as its JSON text, which Gson then decodes
                // into resultType; a missing result gives an empty string.
                val resultStr = resultObj.optString("result")
                notifySuccess(
                    when (resultType) {
                        // Unit skips decoding and String hands back the raw text undecoded; all
                        // other types go through Gson. The casts to T are unchecked.
                        Unit::class.java -> Unit as T
                        String::class.java -> resultStr as T
                        else -> Gson().fromJson<T>(resultStr, resultType)
                    }
                )
            } else {
                // In the non-v1 shape only a status of success counts, and the whole body, not a
                // nested field, is decoded.
                val status = resultObj.optString("status")
                if ("success" == status) {
                    notifySuccess(
                        when (resultType) {
                            Unit::class.java -> Unit as T
                            String::class.java -> responseStr as T
                            else -> Gson().fromJson<T>(responseStr, resultType)
                        }
                    )
                } else {
                    throw BusinessException(status, resultObj.optString("message"))
                }
            }
        } catch (e: Exception) {
            LogUtil.e(RESPONSE_TAG, "[handleResponse] error", e)
            notifyError(
                response.code, (if (e is BusinessException) e.code else null) ?: "",
                e.message ?: "", e
            )
        }
    }

    /**
     * Same checks as handleResponse but with no envelope: a non-empty body is decoded whole into
     * resultType.
     */
    private fun handlePureResponse(response: Response) {
        try {
            if (!response.isSuccessful) {
                throw BusinessException("HttpCode-" + response.code, "http code error")
            }
            val responseStr = response.body?.string()
            if (responseStr.isNullOrEmpty()) {
                throw RuntimeException("response str is null")
            }
            notifySuccess(
                when (resultType) {
                    Void::class.java -> Unit as T
                    String::class.java -> responseStr as T
                    else -> Gson().fromJson<T>(responseStr, resultType)
                }
            )
        } catch (e: Exception) {
            LogUtil.e(RESPONSE_TAG, "[handleThirdPartyResponse] error", e)
            notifyError(
                response.code, (if (e is BusinessException) e.code else null) ?: "",
                e.message ?: "", e
            )
        }
    }

    /**
     * @param response 正常的响应
     */
    protected open fun onSuccess(response: T) {
    }

    /**
     * @param errorCode 接口返回的异常码
     * @param errorMsg 接口返回的异常信息
     */
    protected open fun onError(
        errorCode: String,
        errorMsg: String,
        e: Throwable?
    ) {
    }

    private fun notifySuccess(response: T) {
        // Each call starts a new main-thread coroutine, so the listener and then the onSuccess
        // hook run on the main thread.
        MainScope().launch {
            this@HttpTask.responseListener?.onResponse(response)
            onSuccess(response)
        }
    }

    private fun notifyError(
        httpCode: Int,
        errorCode: String,
        errorMsg: String,
        e: Throwable?
    ) {
        // The listener and then onError receive errorCode, errorMsg and the cause on the main
        // thread.
        MainScope().launch {
            this@HttpTask.responseListener?.onError(errorCode, errorMsg, e)
            onError(errorCode, errorMsg, e)
        }
    }
}
