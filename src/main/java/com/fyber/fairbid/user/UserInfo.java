package com.fyber.fairbid.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The user's data and privacy choices, set by the app. The privacy values are kept in the "fairbid.privacy"
 * preferences, where the requests read them, so they last across sessions; the GDPR consent also goes to every
 * started adapter, at once and to the ones that start later. The user data is kept for the process.
 */
public final class UserInfo {

    private static final String PRIVACY_PREFERENCES = "fairbid.privacy";

    /**
     * Used as the user id while the app has supplied none.
     */
    private static final String SDK_USER_ID = UUID.randomUUID().toString();

    /**
     * Guarded by the class lock, since only the synchronized setGdprConsent and addStartedAdapter
     * touch it; it keeps insertion order and no duplicates.
     */
    private static final Set<NetworkAdapter> startedAdapters = new LinkedHashSet<>();

    private static volatile String userId;
    private static volatile Date birthDate;
    private static volatile Gender gender = Gender.UNKNOWN;
    private static volatile Location location;
    private static volatile String postalCode;

    private UserInfo() {
    }

    /**
     * Stores the consent (1 given, 0 refused) and hands it to every started adapter.
     */
    public static synchronized void setGdprConsent(boolean consent, @NonNull Context context) {
        int value = consent ? 1 : 0;
        // apply() writes to disk in the background, but readers in this process see the value at
        // once.
        privacyPreferences(context).edit().putInt("gdpr_consent", value).apply();
        // Under the class lock, so an adapter being added either reads the new stored value or
        // receives this call.
        for (NetworkAdapter adapter : startedAdapters) {
            adapter.setGdprConsent(value);
        }
    }

    /**
     * Null removes it.
     */
    public static void setGdprConsentString(@Nullable String consentString, @NonNull Context context) {
        putOrRemove(context, "gdpr_consent_string", consentString);
    }

    /**
     * The IAB US privacy string (CCPA); null removes it.
     */
    public static void setIabUsPrivacyString(@Nullable String usPrivacyString, @NonNull Context context) {
        putOrRemove(context, "iab_us_privacy_string", usPrivacyString);
    }

    /**
     * Once the adapter has started, hands it the stored consent (when set) and every later change.
     */
    public static void passGdprConsent(@NonNull final NetworkAdapter adapter) {
        // The listener runs on the adapter's executor; an adapter that does not start, or fails
        // with an error, is never added.
        adapter.adapterStarted.addListener(new SettableFuture.Listener<Boolean>() {
            @Override
            public void onComplete(Boolean started, Throwable error) {
                if (Boolean.TRUE.equals(started)) {
                    addStartedAdapter(adapter);
                }
            }
        }, adapter.executorService);
    }

    private static synchronized void addStartedAdapter(NetworkAdapter adapter) {
        startedAdapters.add(adapter);
        // -1 means no value has ever been stored; 0 and 1 are the stored refusal and consent.
        int consent = privacyPreferences(adapter.getContextReference().getApp()).getInt("gdpr_consent", -1);
        if (consent != -1) {
            adapter.setGdprConsent(consent);
        }
    }

    public static void setUserId(@Nullable String id) {
        // Volatile fields let each setter be seen by other threads without a lock; null clears the
        // value.
        userId = id;
    }

    public static void setBirthDate(@Nullable Date date) {
        birthDate = date;
    }

    public static void setGender(@Nullable Gender value) {
        // Null becomes UNKNOWN, which keeps getGender non-null.
        gender = value != null ? value : Gender.UNKNOWN;
    }

    public static void setLocation(@Nullable Location value) {
        location = value;
    }

    public static void setPostalCode(@Nullable String value) {
        postalCode = value;
    }

    /**
     * The app's user id, or the SDK's own id for this process when the app supplied none.
     */
    @NonNull
    public static String getUserId() {
        // Read once so the null check and the return see the same value.
        String id = userId;
        return id != null ? id : SDK_USER_ID;
    }

    /**
     * The user id as the app supplied it; null when none.
     */
    @Nullable
    public static String getRawUserId() {
        return userId;
    }

    /**
     * Full years from the birth date to today; null without a birth date.
     */
    @Nullable
    public static Integer getAgeFromBirthdate() {
        // Read once so a concurrent setBirthDate cannot change the date partway through the
        // calculation.
        Date date = birthDate;
        if (date == null) {
            return null;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar today = Calendar.getInstance();
        // Born in month 5 on day 20 and asked 24 years later in month 5 on day 19: 24 less one
        // gives 23.
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        // The same month with an earlier day also counts as before the birthday.
        if (month < 0 || month == 0 && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    /**
     * UNKNOWN when not set; never null.
     */
    @NonNull
    public static Gender getGender() {
        return gender;
    }

    @Nullable
    public static Location getLocation() {
        return location;
    }

    @Nullable
    public static String getPostalCode() {
        return postalCode;
    }

    private static SharedPreferences privacyPreferences(Context context) {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        return context.getSharedPreferences(PRIVACY_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void putOrRemove(Context context, String key, @Nullable String value) {
        SharedPreferences.Editor editor = privacyPreferences(context).edit();
        if (value != null) {
            editor.putString(key, value);
        } else {
            // Null removes the key rather than storing a value, so readers find it absent.
            editor.remove(key);
        }
        editor.apply();
    }
}
