/*
 * Receives AppsFlyer install and attribution callbacks and only writes them to the log; nothing is
 * stored or passed on.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

class ConversionDataListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        // map is used here only to walk the entries and its list is dropped; a null map logs
        // nothing.
        conversionData?.map { (k, v) ->
            Log.d(SplayGameSDK.TAG, "onInstallConversionDataLoaded: $k = $v")
        }
    }

    override fun onConversionDataFail(errorMessage: String?) {
        Log.d(SplayGameSDK.TAG, "onInstallConversionFailure:  $errorMessage")
    }

    override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
        data?.map { attrData ->
            Log.d(
                SplayGameSDK.TAG,"onAppOpen_attribute: ${attrData.key} = ${attrData.value}"
            )
        }

    }

    override fun onAttributionFailure(error: String?) {
        Log.e(SplayGameSDK.TAG, "error onAttributionFailure :  $error")
    }

}
