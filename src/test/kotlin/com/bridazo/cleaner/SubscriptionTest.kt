/*
 * Covers the subscription flow through StandInStoreService and the premium earned by watching
 * reward videos. Results are read from keyStorage, and from Hawk under
 * KeyStorage.KEY_IS_SUBSCRIBE. networkUp() reports a connected Wi-Fi network for tests that reach
 * the store; the other tests run offline, where videos fail to load. day is the premium window,
 * used to set timeGetPremiumPerVideo just inside and just outside it.
 */
package com.bridazo.cleaner

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Base64
import android.view.View
import com.android.vending.billing.StandInStoreService
import com.bridazo.cleaner.repository.KeyStorage
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.splash.SplashActivity
import com.bridazo.cleaner.screen.subscribe.SubscribeActivity
import com.bridazo.cleaner.screen.watch_video.WatchVideoActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.material.tabs.TabLayout
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.security.KeyPairGenerator
import java.security.Signature

/** Subscription through IabHelper and the stand-in store; premium for watched videos. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private val day = 24 * 60 * 60 * 1000L


    private fun networkUp(phone: Phone) {
        val cm = phone.app.getSystemService(ConnectivityManager::class.java)
        // Connected Wi-Fi as the active network, so the app's online check passes.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    @Test
    fun splashWithRefreshDueChecksTheStoreThenOpensMain() {
        val phone = Phone()
        networkUp(phone)
        val storage = phone.app.keyStorage
        // Nothing is stored on a fresh phone, so a refresh is due.
        assertTrue(storage.isNeedUpdateSubscribe())
        phone.open(phone.launcherIntent())
        // The splash leaves for the store check, and two more steps reach the main screen.
        phone.runUntil { phone.front !is SplashActivity }
        assertTrue(phone.run(2) is OptimizerActivity)
        // Only SubscribeActivity's inventory answer stores the state (and its time).
        assertEquals(false, Hawk.get<Boolean>(KeyStorage.KEY_IS_SUBSCRIBE))
        assertFalse(storage.isNeedUpdateSubscribe())
        assertFalse(storage.isSubscribe)
        // The store connection was unbound once the check ended.
        assertTrue(shadowOf(phone.app).unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun fromSettingsShowsPricesAndNeitherTapNorForgedPurchaseSubscribes() {
        val phone = Phone()
        val main = phone.open(Intent(phone.app, OptimizerActivity::class.java))
        // Tab 7 is Settings, whose Premium row opens SubscribeActivity.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(7)!!.select()
        phone.idle()
        main.findViewById<View>(R.id.llPremium).performClick()
        val sub = phone.run(2) as SubscribeActivity
        assertTrue(phone.texts().containsAll(listOf("$1.99/week", "$29.99/year", "Only $1.99 per week")))

        // Subscribing without a purchase only returns the screen to its ready state: it stays in
        // front, the main layout shows and the spinner is hidden.
        sub.findViewById<View>(R.id.btnSubscribeWeek).performClick()
        phone.run(1)
        assertSame(sub, phone.front)
        assertEquals(View.VISIBLE, sub.findViewById<View>(R.id.llMain).visibility)
        assertEquals(View.GONE, sub.findViewById<View>(R.id.progressBar).visibility)
        assertFalse(phone.app.keyStorage.isSubscribe)

        // A well-formed purchase signed by another key: the store's update broadcast makes the app
        // query again (it stores the answer anew), but the purchase is not owned.
        val json = """{"orderId":"GPA.1","packageName":"${phone.app.packageName}","productId":"sub_year","purchaseState":0,"purchaseToken":"t"}"""
        // The signature comes from a freshly generated 2048-bit key, so it matches the JSON but
        // not the app's own key, and the purchase must fail verification.
        val signer = Signature.getInstance("SHA1withRSA")
        signer.initSign(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private)
        signer.update(json.toByteArray())
        StandInStoreService.reportPurchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP))
        // Deleted first, so the false read below proves that a new answer was stored.
        Hawk.delete(KeyStorage.KEY_IS_SUBSCRIBE)
        // The store's update broadcast makes SubscribeActivity query the inventory again.
        phone.app.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED"))
        phone.run(2)
        assertSame(sub, phone.front)
        assertEquals(false, Hawk.get<Boolean>(KeyStorage.KEY_IS_SUBSCRIBE))
        assertFalse(phone.app.keyStorage.isSubscribe)
    }

    @Test
    fun storeThatCantBeBoundGoesOnToMainWithoutStoringState() {
        val phone = Phone()
        // When the bind fails there is no answer at all, so nothing is stored and a refresh stays
        // due.
        shadowOf(phone.app).declareActionUnbindable(StandInStoreService.BIND_ACTION)
        phone.open(Intent(phone.app, SubscribeActivity::class.java))
        assertTrue(phone.run(2) is OptimizerActivity)
        assertFalse(Hawk.contains(KeyStorage.KEY_IS_SUBSCRIBE))
        assertTrue(phone.app.keyStorage.isNeedUpdateSubscribe())
    }

    @Test
    fun offlineVideoLoadShowsTheErrorToast() {
        val phone = Phone()
        val watch = phone.open(Intent(phone.app, WatchVideoActivity::class.java))
        // Show starts loading the rewarded video, and the spinner stays up until the load fails
        // offline.
        watch.findViewById<View>(R.id.btnShow).performClick()
        assertEquals(View.VISIBLE, watch.findViewById<View>(R.id.progressBar).visibility)
        phone.runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(watch.getString(R.string.watch_video_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, watch.findViewById<View>(R.id.btnShow).visibility)
    }

    @Test
    fun fifthRewardAfterARestoredCountGivesPremiumFor24Hours() {
        val phone = Phone()
        val storage = phone.app.keyStorage
        // Any RewardItem works here; its type and amount are never asserted.
        val reward = object : RewardItem {
            override fun getType() = "video"
            override fun getAmount() = 1
        }
        // Calls the listener the screen set on the shared rewarded-ad instance, the way the ad
        // network does after a completed video.
        fun rewardFromTheAdNetwork() =
                MobileAds.getRewardedVideoAdInstance(phone.app).rewardedVideoAdListener.onRewarded(reward)

        val controller = Robolectric.buildActivity(WatchVideoActivity::class.java).setup()
        // Four rewards leave the screen open; recreate() then checks that the count survives the
        // screen being rebuilt.
        repeat(4) { rewardFromTheAdNetwork() }
        assertFalse(controller.get().isFinishing)
        controller.recreate()
        val watch = controller.get()
        // The progress text is formatted with the restored count, 4.
        assertTrue(phone.texts(watch).contains(watch.getString(R.string.watch_video_progress, 4)))
        assertFalse(storage.isSubscribe)

        // Timestamps taken before and after bracket the stamp, so no fixed clock is needed.
        val before = System.currentTimeMillis()
        // The fifth reward grants premium: the screen finishes with RESULT_OK and stamps the time.
        rewardFromTheAdNetwork()
        phone.run(1)
        assertTrue(watch.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(watch).resultCode)
        assertTrue(storage.timeGetPremiumPerVideo in before..System.currentTimeMillis())
        assertTrue(storage.isSubscribe)

        // One minute inside the 24-hour window still counts as premium; one minute past it does
        // not.
        storage.timeGetPremiumPerVideo = System.currentTimeMillis() - day + 60_000
        assertTrue(storage.isSubscribe)
        storage.timeGetPremiumPerVideo = System.currentTimeMillis() - day - 60_000
        assertFalse(storage.isSubscribe)
    }
}
