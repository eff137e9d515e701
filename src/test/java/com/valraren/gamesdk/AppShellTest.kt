package com.valraren.gamesdk

import com.valraren.gamesdk.helper.SplayPrefHelper
import org.junit.Assert.assertEquals
import org.junit.Test

class AppShellTest : SdkTestBase() {

    @Test
    fun appStartStoresTheOneSignalIdFromTheManifest() {
        assertEquals("00000000-0000-0000-0000-000000000000", SplayPrefHelper.getInstance(app).onesignal_key)
    }
}
