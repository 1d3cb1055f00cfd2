/*
 * Tests the network adapters both through the public API and one by one. start() takes the adapter
 * pool returned by TestSdk.start(), so direct tests use the same configured adapters as the public
 * flow. showsInterstitial and showsRewarded run a full request and show and check the callback
 * order and the serving instance. configured(), started() and fetch() build, start and fetch an
 * adapter directly and wait on its future. Direct tests then call CachedAd.show and inspect the
 * AdDisplay futures: displayed, close and reward.
 */
package com.fyber.fairbid.mediation.adapter;

import static com.fyber.fairbid.internal.Constants.AdType.BANNER;
import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;
import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.applovin.adview.AppLovinAdView;
import com.chartboost.sdk.Chartboost;
import com.fyber.TestSdk;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.sdk.adapters.AdColonyAdapter;
import com.fyber.fairbid.sdk.adapters.AppLovinNetworkAdapter;
import com.fyber.fairbid.sdk.adapters.ChartboostAdapter;
import com.fyber.fairbid.sdk.adapters.IronSourceAdapter;
import com.fyber.fairbid.sdk.adapters.MintegralAdapter;
import com.fyber.fairbid.sdk.adapters.TapjoyAdapter;
import com.fyber.fairbid.sdk.adapters.UnityAdsAdapter;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandinServer;

/** The AppLovin, Chartboost, IronSource, Unity Ads, AdColony, Mintegral and Tapjoy adapters against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptersTest {
    /**
     * One listener serves both ad types, and the helpers read its calls and impressionData after
     * each show.
     */
    private final TestSdk.Listener listener = new TestSdk.Listener();
    /**
     * Direct tests take adapters from this pool by canonical name, such as "chartboost" or
     * "adcolony".
     */
    private AdapterPool pool;
    private Activity activity;

    @Before
    public void start() throws Exception {
        pool = TestSdk.start().getAdapterPool();
        Interstitial.setInterstitialListener(listener);
        Rewarded.setRewardedListener(listener);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void appLovinServesAnInterstitial() throws Exception {
        showsInterstitial("31", "al-interstitial");
    }

    @Test
    public void chartboostServesARewarded() throws Exception {
        showsRewarded("32", "cb-rewarded");
    }

    @Test
    public void ironSourceServesAnInterstitial() throws Exception {
        showsInterstitial("33", "is-interstitial");
    }

    @Test
    public void unityAdsServesARewarded() throws Exception {
        showsRewarded("34", "unity-rewarded");
    }

    /**
     * In the first group each adapter lacks required settings while an activity exists. In the
     * second group the settings are present but the activity is null. Every start must resolve
     * false.
     */
    @Test
    public void withoutCredentialsOrActivityTheAdaptersDoNotStart() throws Exception {
        assertFalse(started(new AppLovinNetworkAdapter(), activity));
        assertFalse(started(new ChartboostAdapter(), activity, "app_id", "cb-app"));
        assertFalse(started(new IronSourceAdapter(), activity));
        assertFalse(started(new UnityAdsAdapter(), activity));
        assertFalse(started(new AdColonyAdapter(), activity, "sdk_key", "key"));
        assertFalse(started(new MintegralAdapter(), activity, "app_id", "app"));
        assertFalse(started(new TapjoyAdapter(), activity, "app_id", "app"));

        assertFalse(started(new ChartboostAdapter(), null, "app_id", "cb-app", "app_signature", "cb-signature"));
        assertFalse(started(new IronSourceAdapter(), null, "app_id", "is-app"));
        assertFalse(started(new UnityAdsAdapter(), null, "game_id", "unity-game"));
    }

    @Test
    public void chartboostStartsOnceItsSdkIsInitialized() throws Exception {
        // The SDK's session is process-wide: the pool's adapter gets its delegate and host activity back after.
        Field delegate = Chartboost.class.getDeclaredField("delegate");
        Field host = Chartboost.class.getDeclaredField("hostActivity");
        delegate.setAccessible(true);
        host.setAccessible(true);
        Object poolDelegate = delegate.get(null);
        Object poolHost = host.get(null);

        SettableFuture<Boolean> started = configured(new ChartboostAdapter(), activity,
                "app_id", "cb-app", "app_signature", "cb-signature").start();
        // Read immediately after start(), so the assertion below proves start() does not complete
        // synchronously.
        boolean startedAtOnce = started.isDone();
        TestSdk.await(started::isDone);
        // Both fields are restored before asserting, so a failing assertion still leaves the
        // pool's adapter with its own delegate and activity.
        delegate.set(null, poolDelegate);
        host.set(null, poolHost);
        assertFalse(startedAtOnce);
        assertTrue(started.get());
    }

    @Test
    public void networkSetsGatherEveryGivenType() {
        NetworkSets sets = new NetworkSets();
        sets.interstitialNetworks.add("interstitial");
        sets.rewardedNetworks.add("rewarded");
        sets.bannerNetworks.add("banner");

        assertEquals(singleton("interstitial"), sets.getNetworks(INTERSTITIAL));
        // Asking for several types returns the union of their sets.
        assertEquals(new HashSet<>(asList("interstitial", "rewarded", "banner")), sets.getNetworks(INTERSTITIAL, REWARDED, BANNER));
    }

    @Test
    public void ironSourceLoadsOnlyInstancesItKnows() throws Exception {
        NetworkAdapter ironSource = pool.getAdapter("ironsource");
        // Fetching before the adapter has started would test start-up rather than instance lookup,
        // so the test waits first.
        TestSdk.await(ironSource.adapterStarted::isDone);

        assertEquals(RequestFailure.NO_FILL, fetch(ironSource, INTERSTITIAL, "is-unknown").getFetchFailure().errorType);
        // An unknown instance gives NO_FILL, while an empty instance id is treated as a
        // configuration error.
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch(ironSource, REWARDED, "").getFetchFailure().errorType);
    }

    @Test
    public void unityAdsFailsAPlacementWithoutState() throws Exception {
        // The test waits until a known placement is ready, so the UNAVAILABLE below comes from the
        // unknown placement and not from start-up.
        TestSdk.await(() -> UnityAds.isReady("unity-rewarded"));

        FetchResult result = fetch(pool.getAdapter("unityads"), REWARDED, "unity-unknown");
        assertEquals(RequestFailure.UNAVAILABLE, result.getFetchFailure().errorType);
    }

    @Test
    public void chartboostEventsReachTheShownAdAfterARefetch() throws Exception {
        NetworkAdapter chartboost = pool.getAdapter("chartboost");
        for (Constants.AdType adType : asList(REWARDED, INTERSTITIAL)) {
            // The first fetch yields the ad to show. A second fetch of the same instance must
            // still succeed, and the first ad's events must still reach its own display.
            CachedAd shown = ((DisplayableFetchResult) fetch(chartboost, adType, "cb-rewarded")).getCachedAd();
            assertTrue(fetch(chartboost, adType, "cb-rewarded").isSuccess());

            AdDisplay display = shown.show(null, null, null);
            TestSdk.await(display.closeListener::isDone);
            assertTrue(display.adDisplayedListener.get());
            // The reward future is read only if it is done, so an interstitial that never
            // completes it can't block get(). It must be true only for rewarded ads.
            assertEquals(adType == REWARDED, display.rewardListener.isDone() && display.rewardListener.get());
        }
    }

    @Test
    public void chartboostShowFailureReachesTheDisplay() throws Exception {
        NetworkAdapter chartboost = pool.getAdapter("chartboost");
        CachedAd rewarded = ((DisplayableFetchResult) fetch(chartboost, REWARDED, "cb-rewarded")).getCachedAd();
        CachedAd interstitial = ((DisplayableFetchResult) fetch(chartboost, INTERSTITIAL, "cb-rewarded")).getCachedAd();

        AdDisplay playing = rewarded.show(null, null, null);
        // The interstitial is shown while the rewarded ad is still playing, so its displayed
        // future must complete false.
        AdDisplay failed = interstitial.show(null, null, null);
        TestSdk.await(() -> playing.closeListener.isDone() && failed.adDisplayedListener.isDone());
        assertTrue(playing.adDisplayedListener.get());
        assertTrue(failed.adDisplayedListener.isDone());
        assertFalse(failed.adDisplayedListener.get());
    }

    @Test
    public void appLovinBannerKeepsItsWrapperAcrossLoads() throws Exception {
        CachedAd banner = ((DisplayableFetchResult) fetch(pool.getAdapter("applovin"), BANNER, "al-banner")).getCachedAd();
        List<BannerWrapper> wrappers = new CopyOnWriteArrayList<>();
        // Runnable::run delivers events on the completing thread. The first event must arrive
        // during show() for get(0) on the next line to work.
        banner.show(null, null, null).displayEventStream.addListener(result -> wrappers.add(result.bannerWrapper), Runnable::run);

        ((AppLovinAdView) ((ViewGroup) wrappers.get(0).getRealBannerView()).getChildAt(0)).loadNextAd();
        TestSdk.await(() -> wrappers.size() == 2);
        assertSame(wrappers.get(0), wrappers.get(1));
    }

    @Test
    public void adColonyServesAnInterstitial() throws Exception {
        showsInterstitial("41", "ac-interstitial");
    }

    @Test
    public void adColonyAdThatDoesNotShowFailsItsDisplay() throws Exception {
        NetworkAdapter adColony = pool.getAdapter("adcolony");
        CachedAd rewarded = ((DisplayableFetchResult) fetch(adColony, REWARDED, "ac-rewarded")).getCachedAd();
        // The ad is first played to its close; a second show of the same cached ad must fail at
        // once.
        TestSdk.await(rewarded.show(null, null, null).closeListener::isDone);

        AdDisplay failed = rewarded.show(null, null, null);
        assertTrue(failed.adDisplayedListener.isDone());
        assertFalse(failed.adDisplayedListener.get());
        AdDisplay next = ((DisplayableFetchResult) fetch(adColony, INTERSTITIAL, "ac-interstitial")).getCachedAd().show(null, null, null);
        TestSdk.await(next.closeListener::isDone);
        // Another ad plays through before this check, and its reward must not complete the failed
        // display's reward future.
        assertFalse(failed.rewardListener.isDone());
    }

    @Test
    public void mintegralServesARewarded() throws Exception {
        showsRewarded("44", "mtg-rewarded");
    }

    @Test
    public void tapjoyBidsWithItsTokenAndItsPmnFillIsShown() throws Exception {
        showsInterstitial("47", "tj-pmn");

        // The PMN fill is reported with the bidder's demand source.
        assertEquals("Tapjoy bidder", listener.impressionData.getDemandSource());
        JSONObject auction = new JSONObject(TestSdk.server().requests().stream()
                .filter(r -> r.path.equals(StandinServer.EXCHANGE_PATH) && r.body.contains("tj-pmn")).findFirst().get().body);
        JSONObject pmnBid = auction.getJSONObject("mediation_auction_data").getJSONArray("").getJSONObject(0);
        assertEquals("tj-pmn", pmnBid.getString("pmn_placement"));
        // The bid's session value must equal the SDK's user token.
        assertEquals(Tapjoy.getUserToken(), pmnBid.getString("pmn_session"));
    }

    @Test
    public void mintegralShowFailureReachesTheDisplay() throws Exception {
        NetworkAdapter mintegral = pool.getAdapter("mintegral");
        CachedAd first = ((DisplayableFetchResult) fetch(mintegral, REWARDED, "mtg-rewarded")).getCachedAd();
        CachedAd second = ((DisplayableFetchResult) fetch(mintegral, REWARDED, "mtg-rewarded")).getCachedAd();
        CachedAd third = ((DisplayableFetchResult) fetch(mintegral, INTERSTITIAL, "mtg-interstitial")).getCachedAd();

        AdDisplay playing = first.show(null, null, null);
        // Both shows happen while the first rewarded ad is playing, so each must complete its
        // displayed future with false.
        List<AdDisplay> failed = asList(second.show(null, null, null), third.show(null, null, null));
        TestSdk.await(() -> playing.closeListener.isDone() && failed.stream().allMatch(d -> d.adDisplayedListener.isDone()));
        assertTrue(playing.adDisplayedListener.get());
        for (AdDisplay display : failed) {
            assertTrue(display.adDisplayedListener.isDone());
            assertFalse(display.adDisplayedListener.get());
        }
    }

    /**
     * Checks the exact five-callback order for an interstitial and which network instance served
     * it.
     */
    private void showsInterstitial(String id, String instance) throws Exception {
        Interstitial.request(id);
        TestSdk.await(() -> listener.calls.contains("available " + id));
        Interstitial.show(id, activity);
        TestSdk.await(() -> listener.calls.contains("hide " + id));

        assertEquals(asList("requestStart " + id, "available " + id, "show " + id, "click " + id, "hide " + id), listener.calls);
        assertEquals(instance, listener.impressionData.getNetworkInstanceId());
    }

    /**
     * Same as the interstitial helper, except that a rewarded show must also report "completion
     * <id> true" before hide.
     */
    private void showsRewarded(String id, String instance) throws Exception {
        Rewarded.request(id);
        TestSdk.await(() -> listener.calls.contains("available " + id));
        Rewarded.show(id, activity);
        TestSdk.await(() -> listener.calls.contains("hide " + id));

        assertEquals(asList("requestStart " + id, "available " + id, "show " + id, "click " + id,
                "completion " + id + " true", "hide " + id), listener.calls);
        assertEquals(instance, listener.impressionData.getNetworkInstanceId());
    }

    /**
     * Configures and starts the adapter, then waits for and returns the start future's result.
     */
    private static boolean started(NetworkAdapter adapter, Activity host, String... settings) throws Exception {
        SettableFuture<Boolean> started = configured(adapter, host, settings).start();
        TestSdk.await(started::isDone);
        return started.get();
    }

    /**
     * Settings are read as key/value pairs. For example, ("app_id", "cb-app") becomes
     * {app_id=cb-app}. An odd count throws on the last key.
     */
    private static NetworkAdapter configured(NetworkAdapter adapter, Activity host, String... settings) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < settings.length; i += 2) {
            values.put(settings[i], settings[i + 1]);
        }
        AdapterConfiguration configuration = new AdapterConfiguration(values);
        // Each adapter is given one interstitial instance name, so that its configuration names at
        // least one network.
        configuration.networkSets.interstitialNetworks.add("instance");
        ContextReference context = new ContextReference(Robolectric.buildActivity(Activity.class).setup().get());
        // The context is built from a real activity, then its activity is replaced by host, which
        // may be null, to test start-up without an activity.
        context.activity = host;
        adapter.configure(configuration, context);
        return adapter;
    }

    private static FetchResult fetch(NetworkAdapter adapter, Constants.AdType adType, String instanceId) throws Exception {
        // Options are keyed by the adapter's canonical name and the ad type, and the instance id
        // is then set before building.
        FetchOptions.Builder options = FetchOptions.builder(adapter.getCanonicalName(), adType);
        options.networkInstanceId = instanceId;
        SettableFuture<FetchResult> result = adapter.fetch(options.build());
        TestSdk.await(result::isDone);
        return result.get();
    }
}
