/*
 * Runs one Google Play in-app purchase for a product ID passed in the fragment arguments, then
 * reports the result to the SDK backend and to local broadcast receivers. Each step is
 * asynchronous and starts the next: billing client setup, a backend config request that must list
 * a Google Play item with the same product ID, a product details query, the Play purchase sheet,
 * consumption of the purchase, and a backend log call whose reply carries the transaction result.
 * Fields filled by earlier steps (productId, partnerInfo, selectedItem, gameCurrency,
 * productDetail) are read by later callbacks. Failure paths such as setup errors, config
 * mismatches and consume errors end in closeOnError, which broadcasts a message and finishes the
 * host activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.volley.Response
import com.valraren.gamesdk.billingv3.IabHelper
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayTransResult
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import org.json.JSONObject

class InApp1PurchaseFragment : BaseFragment() {

    private var args: Bundle? = null
    /**
     * Filled from the "order_id" argument and sent to the backend log call as the partner's order
     * reference; stays empty when that argument is absent.
     */
    private var partnerInfo: String = ""
    private var configuration: SplayConfig? = null
    /**
     * Set from the parsed config; its data string is required (non-null) once a purchase is
     * consumed.
     */
    private var gameCurrency: SplayGameCurrency? = null
    /**
     * The config item whose productId equals productId; its price and gameCurrencyAmount go into
     * the backend log call, so it must be set before consumption succeeds.
     */
    private var selectedItem: InAppPurchaseItem? = null
    var mHelper: IabHelper? = null
    /**
     * Result of the product details query, used to build the billing flow parameters.
     */
    private var productDetail: ProductDetails? = null
    private var billingClient: BillingClient? = null
    private var productId: String? = null

    /**
     * Assigned only when the config has a payment method with Google Play items; reading it before
     * that throws.
     */
    lateinit var gpItemsTemp: ArrayList<InAppPurchaseItem>
    private var rootview: LinearLayout? = null

    /**
     * Receives productId once per matching config item.
     */
    val additionalSkuList = arrayListOf<String?>()

    override fun initActions() {
    }

    /**
     * Registered on the billing client in setUpBillingClient, so every purchase result from
     * launchBillingFlow arrives here. An OK code with a null purchase list falls through to the
     * final else branch.
     */
    private val purchaseUpdateListener: PurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            Log.v(TAG, "billingResult responseCode : ${billingResult.responseCode}")

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Each returned purchase is consumed, and each successful consume triggers its own
                // backend log call.
                for (purchase in purchases) {
                    Log.i(TAG, "purchase.orderId = ${purchase.orderId}")
                    Log.i(TAG, "purchase.purchaseToken = ${purchase.purchaseToken}")
                    handleConsumedPurchases(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                Log.e(TAG, "${mContext.resources.getString(R.string.user_canceled)}")
                closeOnError("user_cancel")
            } else {
                // Handle any other error codes.
                Log.e(TAG, "error :${billingResult.responseCode}")
                // Non-cancel errors are reported with the same "user_cancel" message as an actual
                // cancel.
                closeOnError("user_cancel")
            }
        }

    override fun initVariables() {
        // The loading indicator stays up until a backend reply arrives; productId and partnerInfo
        // are read by the async chain that setUpBillingClient starts, so arguments are processed
        // first.
        showLoading("", true)
        processArguments()
        setUpBillingClient()
        mContext?.let {
            AnalyticsHelper.sendScreenView(
                activity as Activity,
                "iap"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The activity's root view is hidden so only the Play purchase sheet shows while this
        // fragment works.
        requireActivity().findViewById<LinearLayout>(R.id.root_view).apply {
            visibility = View.INVISIBLE
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun setUpBillingClient() {
        billingClient = BillingClient.newBuilder(mContext)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
        startConnection()
    }

    /**
     * Ends the purchase with the same message as a failed billing setup.
     */
    private fun noSKUMessage() {
        closeOnError("Problem setting up in-app billing:")
        return
    }

    private fun startConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            // The config request goes out only after billing setup succeeds. Any other setup code
            // ends the purchase with an error.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Setup Billing Done")
                    getInAppProduct()
                } else {
                    hideLoading()
                    closeOnError("Problem setting up in-app billing:")
                }
            }

            // Only logs; the client is not reconnected, so later calls depend on the connection
            // still being up.
            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "onBillingServiceDisconnected")
            }
        })
    }

    private fun queryAvaliableProducts() {
        Log.i(TAG, "queryAvaliableProducts")
        // Asks for exactly one product: the non-null productId, typed as a one-time in-app
        // product.
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId!!)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                )

        Log.i(TAG, "queryAvaliableProducts -- productId -- $productId")

        billingClient?.queryProductDetailsAsync(
            queryProductDetailsParams.build()
        ) { billingResult, productDetailsList ->
            Log.i(
                TAG,
                "queryAvaliableProducts -- billingResult.responseCode -- ${billingResult.responseCode}"
            )
            Log.i(TAG, "skuDetailsList.isNullOrEmpty() =" + productDetailsList.isNullOrEmpty())
            //check billingResult
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !productDetailsList.isNullOrEmpty()) {
                // Each returned detail replaces productDetail and launches the purchase flow; with
                // one product ID queried, this normally runs once.
                for (skuDetails in productDetailsList) {
                    Log.v(TAG, "skuDetailsList : $productDetailsList")
                    productDetail = skuDetails
                    showScreenPurchar()
                }
            } else {
                closeOnError("Problem setting up in-app billing:")
            }
        }
    }

    private fun showScreenPurchar() {
        // The purchase outcome does not come from launchBillingFlow's return value but later
        // through purchaseUpdateListener.
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetail!!)
                .build()
        )

        productDetail?.let { prDetails ->
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            billingClient?.let { client ->
                try {
                    // mContext must be an Activity; an exception during launch ends the purchase
                    // through closeOnError.
                    client.launchBillingFlow(mContext as Activity, billingFlowParams).responseCode
                } catch (e: Exception) {
                    closeOnError("Problem setting up in-app billing:")
                    Log.e(TAG, "Billing error")
                }
            } ?: noSKUMessage()
        } ?: noSKUMessage()
    }

    private fun handleConsumedPurchases(purchase: Purchase) {
        Log.i(TAG, "handleConsumablePurchasesAsync foreach it is $purchase")
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Runs after Play finishes consuming, which also makes the same product purchasable again.
        val listener = ConsumeResponseListener { billingResult, purchaseToken ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                Log.i(TAG, " Update the appropriate tables/databases to grant user the items")
                Log.i(TAG, "==== ${purchase.originalJson}")
                Log.i(TAG, "partnerInfo = $partnerInfo")

                // The last text argument joins three values with "|": package "com.game", product
                // "gem_1" and token "t1" give "com.game|gem_1|t1". The success listener is built
                // now, so selectedItem and gameCurrency.data must already be non-null.
                nwHelper.logInAppPurchase(
                    TAG, preferenceHelper!!.accessToken, partnerInfo,
                    selectedItem!!.price!!, purchase.orderId, purchase.originalJson + ",TransID: " +
                            purchase.orderId, purchase.packageName + "|" + productId.toString() + "|" + purchase.purchaseToken,
                    onLogInAppSuccess(selectedItem!!.gameCurrencyAmount.toString(), gameCurrency!!.data!!),
                    onError("api_log_iap", "")
                )
            } else {
                Log.i(TAG, "p0.responseCode = ${billingResult.responseCode}")
                // A failed consume ends the flow before the backend log call is made.
                closeOnError(billingResult.debugMessage)
                AnalyticsHelper.sendEvent(
                    "consume_iap", "error",
                    "error: " + billingResult.debugMessage
                )
                Log.w(TAG, billingResult.debugMessage)
            }
        }

        billingClient?.consumeAsync(consumeParams, listener)
    }

    /**
     * Called only after billing setup succeeds; the reply drives the rest of the purchase through
     * getConfigSuccess or getConfigError.
     */
    private fun getInAppProduct() {
        if (nwHelper != null) {
            nwHelper!!.getInAppProduct(
                preferenceHelper!!.accessToken,
                getConfigSuccess(),
                getConfigError()
            )
        } else {
            // This path only logs: no broadcast is sent and the activity is not finished.
            logger!!.error(TAG, "nwHelper is null")
        }
    }

    /**
     * Returns "" when the meta-data or the "ggkey" entry is missing, because the !! throws and the
     * NullPointerException is caught.
     */
    private fun getPublicKey(): String {
        var k: String = ""
        try {
            val pm = mContext!!.packageManager
            val aInfo =
                pm.getApplicationInfo(mContext!!.packageName, PackageManager.GET_META_DATA)
            val metaData = aInfo.metaData
            k = metaData?.getString("ggkey")!!
            // The stored key is kept reversed
            if (!TextUtils.isEmpty(k)) {
                val sBuilder = StringBuilder()
                sBuilder.append(k)
                // Reversal example: a stored "abc" is returned as "cba".
                k = sBuilder.reverse().toString()
            }
        } catch (ne: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: ${ne.message}")
        } catch (npe: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: ${npe.message}")
        }

        return k
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            // Missing keys leave the field at its default: "" for partnerInfo, null for productId.
            if (args!!.containsKey("order_id")) {
                partnerInfo = args!!.getString("order_id")!!
            }

            if (args!!.containsKey("product_id")) {
                productId = args!!.getString("product_id")
            }

        }
    }

    private fun getConfigSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger?.info(TAG, response.toString())
            Log.i(TAG, response.toString())
            hideLoading()

            // optBoolean yields false and optInt yields 0 when the key is absent, so a reply
            // without "status" is a failure and one without "error_code" passes that check.
            val isSuccess = response.optBoolean("status")
            val errorCode = response.optInt("error_code")

            if (isSuccess && errorCode == 0) {
                AnalyticsHelper.sendEvent("api_get_config", "success", "success")

                configuration = SplayConfig.parseInAppProduct(response)

                // When parsing returns null, nothing further happens and the loading indicator is
                // already hidden.
                if (configuration != null) {
                    gameCurrency = configuration!!.gameCurrency
                    var isValid = false
                    Log.i(TAG, "test ${configuration?.paymentMethods?.size}")


                    configuration?.paymentMethods?.let { res ->
                        Log.i(TAG, "test-1")
                        for (paymentMethod in res) {
                            Log.i(TAG, "test-2")
                            // not care other methods
                            if (paymentMethod.gpItems.isNullOrEmpty()) {
                                continue
                            }

                            if (paymentMethod.gpItems!!.size > 0) {
                                Log.i(TAG, "test-3")
                                gpItemsTemp = paymentMethod.gpItems!!
                                for (itemIAP in paymentMethod.gpItems!!) {
                                    Log.i(TAG, "itemIAP.productId = ${itemIAP.productId}")
                                    Log.i(TAG, "productId = $productId")
                                    // Every matching item overwrites selectedItem, so the last
                                    // match wins, and each match adds productId again.
                                    if (TextUtils.equals(itemIAP.productId, productId)) {
                                        Log.i(TAG, "test-4")
                                        selectedItem = itemIAP
                                        isValid = true
                                        additionalSkuList.add(productId)
                                    }
                                }
                                // Only the first method that has items is searched; later methods
                                // are never examined.
                                break
                            }

                        }
                    } ?: kotlin.run {
                        (mContext as Activity).setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                        // With no payment methods the activity finishes without any broadcast.
                        return@Listener
                    }
                    // No item matched the requested product ID, so the flow ends before querying
                    // Play.
                    if (!isValid) {
                        Log.i(TAG, "isValid is false ")
                        (mContext as Activity).setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                        closeOnError("wrong_config_or_invalid_item")
                        return@Listener
                    }

                    // When the client is not ready, no query runs and the flow stops here.
                    if (billingClient!!.isReady) {
                        queryAvaliableProducts()
                    }
                }
            } else {
                val message = response.optString("message")
                closeOnError(message)
            }
        }
    }

    private fun getConfigError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            // The cause message is standardized and sent to analytics when present; otherwise a
            // fixed "connection_error" label is used.
            if (error?.cause != null && !TextUtils.isEmpty(error?.cause?.message)) {
                AnalyticsHelper.sendEvent(
                    "api_get_config",
                    "connection_error",
                    Utils.standardizeLog(error?.cause?.message).toString()
                )
            } else {
                AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
            }
            closeOnError("get_config_error")
        }
    }

    private fun onLogInAppSuccess(
        ingameAmount: String,
        gameCurrency: String
    ): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            hideLoading()

            try {
                val isSuccess = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (isSuccess && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_log_iap", "success", "success")
                    // deserialize's result is asserted non-null, so a null result throws and is
                    // handled by the catch block below.
                    val transResult: SplayTransResult? = SplayTransResult.deserialize(response)!!
                    transResult?.let {
                        val localIntent = Intent("com.splay.purchase.finished")
                        val extras = Bundle()
                        // Success broadcasts carry the parcelled transaction result plus "success"
                        // in the error extra, on the same action closeOnError uses.
                        extras.putParcelable("com.valraren.gamesdk.transaction.result", it)
                        extras.putString("com.valraren.gamesdk.transaction.error", "success")
                        localIntent.putExtras(extras)

                        // Broadcast the purchase result to local receivers
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent)
                        (mContext as Activity).finish()
                        Log.i(TAG, "purchase success")
                        return@Listener
                    } ?: kotlin.run {
                        Log.i(TAG, "purchase error")
                        closeOnError("purchase error")
                        return@Listener
                    }
                } else {
                    val message = response.optString("message")
                    Log.i(TAG, "message = $message")
                    (mContext as Activity).setResult(Activity.RESULT_OK)
                    (mContext as Activity).finish()
                    // The backend's failure message is broadcast as the error extra.
                    closeOnError(message)
                }
            } catch (ex: java.lang.Exception) {

                // Exceptions raised during parsing or broadcasting also end the purchase with
                // their message.
                closeOnError("error = ${ex.message}")
                if (!TextUtils.isEmpty(ex.message)) {
                    AnalyticsHelper.sendEvent(
                        "api_log_iap",
                        "error",
                        Utils.standardizeLog(ex.message)!!
                    )
                }
                ex.printStackTrace()
            }
        }
    }

    /**
     * Every failure path ends here. The result is RESULT_OK even on error, so receivers must read
     * the "com.valraren.gamesdk.transaction.error" extra to learn the outcome.
     */
    private fun closeOnError(message: String) {
        // Unlike the success path, this broadcast carries no transaction result parcel, only the
        // message.
        val localIntent = Intent("com.splay.purchase.finished")
        val extras = Bundle()
        extras.putString("com.valraren.gamesdk.transaction.error", message)
        localIntent.putExtras(extras)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent)
        Log.i(TAG, "message = $message")
        Log.i(TAG, "++++++++")
        (mContext as Activity).setResult(Activity.RESULT_OK)
        (mContext as Activity).finish()
        Log.i(TAG, "---------")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger!!.debug(TAG, "onActivityResult($requestCode,$resultCode,$data")
        // Pass on the activity result to the helper for handling
        if (mHelper == null) {
            // Without an IabHelper the result cannot be routed, so the purchase ends with the
            // setup error.
            closeOnError("Problem setting up in-app billing:")
            return
        }

        // Results the helper does not claim fall back to the fragment's default handling.
        if (!mHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            logger!!.debug(TAG, "onActivityResult handled by IABUtil.")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Destroying helper.")
        if (mHelper != null) {
            // The helper is disposed and dropped so no callback reaches this destroyed fragment
            // through it.
            mHelper!!.disposeWhenFinished()
            mHelper = null
        }
        if (billingClient != null) {
            // Ends the Play Billing connection opened in startConnection; the client object itself
            // is kept.
            billingClient!!.endConnection()
        }
    }

    companion object {
        private val TAG = InApp1PurchaseFragment::class.java.simpleName
    }
}
