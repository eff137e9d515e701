package com.valraren.gamesdk.core

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

/**
 * Only logs AppsFlyer attribution and conversion callbacks; nothing is stored or forwarded. A null
 * map is skipped, and map is used just to iterate.
 */
class ConversionDataListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(p0: MutableMap<String, Any>?) {
        p0?.map { (k, v) ->
            Log.d(SplayGameSDK.TAG, "onInstallConversionDataLoaded: $k = $v")
        }
    }

    override fun onConversionDataFail(p0: String?) {
        Log.d(SplayGameSDK.TAG, "onInstallConversionFailure:  $p0")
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
