package com.fyber.fairbid.sdk.testsuite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.adapters.ActivityStatusUpdater;
import com.fyber.fairbid.sdk.testsuite.adapters.AdapterStatusRepository;
import com.fyber.fairbid.sdk.testsuite.messaging.TestSuiteMessenger;
import com.fyber.fairbid.sdk.testsuite.screens.NetworkListFragment;
import com.fyber.fairbid.sdk.testsuite.screens.SplashScreenFragment;

/**
 * Hosts the test suite's screens: the splash until the configuration has arrived (message 6), then the
 * network list, on which the network status screens are stacked. The SDK must have been started.
 */
public final class TestSuiteActivity extends Activity {
    /**
     * The status repository lives as long as the process and sends message 6 only once, so a later opening
     * goes straight to the list when the configuration is there.
     */
    private static boolean openedBefore;
    private boolean listShown;
    private AdapterStatusRepository repository;

    private final Handler.Callback configCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            showNetworkList();
            // Returning false leaves the message unconsumed by this callback.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_activity_test_suite);
        // Restored fragments come back by themselves.
        listShown = savedInstanceState != null;
        if (!listShown) {
            getFragmentManager().beginTransaction().add(R.id.fragment_frame, new SplashScreenFragment()).commit();
        }
        // Registered first: a new repository sends message 6 as soon as the configuration is there.
        TestSuiteMessenger.register(6, configCallback);
        repository = AdapterStatusRepository.getInstance();
        // Only on a later opening; on the first, message 6 is awaited instead, and a configuration
        // still pending also leaves the splash until that message.
        if (openedBefore && MediationManager.getInstance().mediateEndpointRequester.configurationCacheFuture.isDone()) {
            showNetworkList();
        }
        // Static, so it stays set for the rest of the process after the first onCreate,
        // recreations included.
        openedBefore = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checks the manifest for each network's activities and permissions, then republishes the statuses.
        repository.executor.execute(new ActivityStatusUpdater(repository));
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the activity goes, so a late message 6 cannot reach a destroyed
        // activity.
        TestSuiteMessenger.unregister(6, configCallback);
        super.onDestroy();
    }

    private void showNetworkList() {
        // Guards both callers: the list is added only once, and never while the activity is
        // finishing.
        if (!listShown && !isFinishing()) {
            listShown = true;
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_frame, new NetworkListFragment())
                    .commitAllowingStateLoss();
        }
    }
}
