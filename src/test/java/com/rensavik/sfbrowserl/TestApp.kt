package com.rensavik.sfbrowserl

import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The test's application: the sandbox keeps statics from earlier tests, whose contexts are gone. */
val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the launcher as the manifest does; consent is given unless the test asks otherwise. */
fun launch(consent: ConsentStatus = ConsentStatus.PERSONALIZED): ActivityController<MainActivity> {
    for ((owner, field) in listOf(LocalBroadcastManager::class.java to "mInstance", ConsentInformation::class.java to "instance")) {
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.rensavik.sfbrowserl.com.squareup.picasso")
    ConsentInformation.getInstance(app).setConsentStatus(consent)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

/** The current tab, or null while the home page shows. */
val MainActivity.tab: BrowserFragment?
    get() = if (getCurrentTabIndex() < 0) null else fragmentManager.findFragmentByTag(getTabTagAt(getCurrentTabIndex())) as BrowserFragment

fun MainActivity.send(text: String) {
    LocalBroadcastManager.getInstance(app).sendBroadcast(android.content.Intent("FUN_EXTRA").putExtra("SentBroadcast", text))
    idle()
}
