/*
 * Sends PMN lifecycle events (parse failure, load requested, load success or failure, fill, show
 * requested, show success or failure) and checks, after a delay, that an expected activity came up
 * after a show. Each report method builds a placementId/message map and a PmnAd, and fireEvent
 * hands both to an i.a. scheduleActivityCheck posts one delayed message to a main-looper handler.
 * reportShowSucceeded cancels that message; if it fires first and the current activity is not
 * among the expected names, a show failure is reported.
 */
package com.fyber.fairbid.mediation.pmn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.sdk.ads.PmnAdData;
import com.fyber.inneractive.sdk.h.h;
import com.fyber.inneractive.sdk.h.i;
import com.fyber.inneractive.sdk.k.e;
import com.fyber.inneractive.sdk.util.q;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class PmnEventReporter {

    /**
     * Bound to the main looper at class load, so activity checks run on the main thread; message
     * code 12345 marks a pending check.
     */
    static private Handler handler = new ActivityCheckHandler();

    /**
     * Copies every map entry into an i.b through a(key, value), passes it to the i.a built for
     * eventID and ad, then calls a() on that i.a.
     */
    private static void fireEvent(h eventID, e ad, Map<String, Object> map) {
        i.a pmnEventBuilder = new i.a(eventID, null, ad);
        i.b paramsBuilder = new i.b();
        for (String key : map.keySet()) {
            paramsBuilder.a(key, map.get(key));
        }
        pmnEventBuilder.a(paramsBuilder);
        pmnEventBuilder.a();
    }

    public static final class ActivityCheckHandler extends Handler {
        private ActivityCheckHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // Other message codes are ignored.
            if (message.what == 12345) {
                ActivityCheckRequest checkRequest = (ActivityCheckRequest) message.obj;
                ContextReference contextReference = q.a(checkRequest.contextReference);
                // A null result from q.a drops the check without any report.
                if (contextReference != null) {
                    PendingActivityCheck pendingActivityCheck = new PendingActivityCheck(checkRequest.ad, checkRequest.ad.placementId, contextReference, checkRequest.activityNames);
                    boolean isActivityShown = false;
                    String activityName = "";
                    Activity activity = pendingActivityCheck.contextReference.activity;
                    // With no activity the name stays empty, so the check counts as failed.
                    if (activity != null) {
                        activityName = activity.getLocalClassName();
                        // Matching is an exact comparison of getLocalClassName against the
                        // expected names.
                        isActivityShown = pendingActivityCheck.activityNames.contains(activityName);
                    }
                    Logger.debug("Current pmn activity name : " + activityName + "isActivityShown " + isActivityShown);
                    if (!isActivityShown) {
                        PmnEventReporter.reportShowFailed(pendingActivityCheck.ad, "Network " + pendingActivityCheck.ad.adNetwork + " failed to load activity");
                    }
                }
            }
        }
    }

    /**
     * Holds the values of one check while handleMessage evaluates it.
     */
    private static final class PendingActivityCheck {
        final PmnAdData ad;
        final List<String> activityNames;
        final ContextReference contextReference;
        final String placementId;

        private PendingActivityCheck(PmnAdData ad, String placementId, ContextReference contextReference, List<String> activityNames) {
            this.ad = ad;
            this.placementId = placementId;
            this.activityNames = activityNames;
            this.contextReference = contextReference;
        }
    }

    /**
     * Unlike the other report methods, this one receives a ready PmnAd instead of building one
     * from PmnAdData.
     */
    public static void reportParseFailed(PmnAd pmnAd, String placementId, String message) {
        Logger.debug(String.format("Firing SDK_Event 80 , placementId=%s, errorMessage= %s", placementId, message));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("placementId", placementId);
        hashMap.put("message", message);
        fireEvent(h.PMN_EVENT_PMN_PARSE_FAIL, pmnAd, hashMap);
    }

    public static void reportAdLoadSuccess(PmnAdData ad) {
        Logger.debug(String.format("Firing SDK_Event 84 , placementId=%s", ad.placementId));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("placementId", ad.placementId);
        // Built from ad alone, the PmnAd takes ad's impression id, network, placement id, markup,
        // display type and creative type.
        PmnAd pmnAd = new PmnAd(ad);
        fireEvent(h.PMN_EVENT_AD_LOAD_SUCSSES, pmnAd, hashMap);
    }

    public static void reportFillAfterValidation(PmnAdData ad, PmnAd lastAd) {
        Logger.debug(String.format("Firing SDK_Event 81 , placementId=%s", ad.placementId));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("placementId", ad.placementId);
        // The fill event's ad keeps lastAd's identity fields and takes markup and display type
        // from ad.
        PmnAd pmnAd = new PmnAd(ad, lastAd);
        fireEvent(h.PMN_EVENT_FILL_FROM_SERVER_AFTER_PARSER_VALIDATION, pmnAd, hashMap);
    }

    public static void reportLoadRequested(PmnAdData ad, String placementId) {
        Logger.debug(String.format("Firing SDK_Event 82 , placementId=%s", placementId));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("placementId", placementId);
        PmnAd pmnAd = new PmnAd(ad);
        fireEvent(h.PMN_EVENT_REQUEST_NETWORK_TO_LOAD_AD, pmnAd, hashMap);
    }

    public static void reportAdLoadFailed(PmnAdData ad, String placementId, String message) {
        Logger.debug(String.format("Firing SDK_Event 83 , placementId=%s, errorMessage= %s", placementId, message));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("placementId", placementId);
        hashMap.put("message", message);
        PmnAd pmnAd = new PmnAd(ad);
        fireEvent(h.PMN_EVENT_AD_LOAD_FAILED, pmnAd, hashMap);
    }

    public static void reportAdLoadFailedSdk(PmnAdData ad, int placementId, String message) {
        // Without ad, the int id is reported as text, so 42 becomes "42", and the PmnAd is built
        // from that string alone.
        String reportedPlacementId = ad == null ? Integer.toString(placementId) : ad.placementId;
        Logger.debug(String.format("Firing SDK_Event 86 , placementId=%s, errorMessage= %s", reportedPlacementId, message));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("placementId", reportedPlacementId);
        hashMap.put("message", message);
        PmnAd pmnAd = ad != null ? new PmnAd(ad) : new PmnAd(reportedPlacementId);
        fireEvent(h.PMN_EVENT_AD_LOAD_FAILED_SDK, pmnAd, hashMap);
    }

    public static void reportShowRequested(PmnAdData ad) {
        Logger.debug(String.format("Firing SDK_Event 85 , placementId=%s", ad.placementId));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("placementId", ad.placementId);
        PmnAd pmnAd = new PmnAd(ad);
        fireEvent(h.PMN_EVENT_AD_SHOW_REQUESTED, pmnAd, hashMap);
    }

    /**
     * Also called from the handler when the activity check fails, with a message naming the ad
     * network.
     */
    public static void reportShowFailed(PmnAdData ad, String message) {
        Logger.debug(String.format("Firing SDK_Event 87 , placementId = %s, errorMessage = %s", ad.placementId, message));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("placementId", ad.placementId);
        hashMap.put("message", message);
        PmnAd pmnAd = new PmnAd(ad);
        fireEvent(h.PMN_EVENT_AD_SHOW_FAILED, pmnAd, hashMap);
    }

    public static void reportShowSucceeded(PmnAdData ad) {
        // Cancels any pending activity check, so a success reported within the 2,500 ms window
        // prevents the failure report.
        handler.removeMessages(12345);
        Logger.debug(String.format("Firing SDK_Event 88 , placementId=%s", ad.placementId));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("placementId", ad.placementId);
        PmnAd pmnAd = new PmnAd(ad);
        fireEvent(h.PMN_EVENT_AD_SHOW_SUCSSES, pmnAd, hashMap);
    }

    // Checks after a delay whether one of the expected activities is in the foreground
    public static void scheduleActivityCheck(PmnAdData ad, ContextReference contextReference, List<String> activityNames) {
        // Drops an earlier pending check, so at most one is outstanding; the new one fires 2,500
        // ms later on the main thread.
        handler.removeMessages(12345);
        Message message = Message.obtain();
        message.what = 12345;
        message.obj = new ActivityCheckRequest(ad, contextReference, activityNames);
        handler.sendMessageDelayed(message, 2500L);
    }
}
