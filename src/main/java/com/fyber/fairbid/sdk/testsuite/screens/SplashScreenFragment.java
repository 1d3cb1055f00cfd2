/*
 * Drives the splash screen's timed reveals. onResume registers progressCallback for codes 3 and 7
 * and posts both codes as delayed empty messages on the shared handler, with delays read from
 * integer resources. When code 3 arrives, the progress group and close button appear. When code 7
 * arrives, the progress text switches to the extended fetching message. onPause unregisters and
 * removes both pending messages, so each resume restarts both timers from zero.
 */
package com.fyber.fairbid.sdk.testsuite.screens;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.messaging.TestSuiteMessenger;

public final class SplashScreenFragment extends Fragment {
    private Handler.Callback progressCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // Looks views up through getView, so it depends on onPause having removed any pending
            // messages before the view can go away.
            switch (msg.what) {
                // minimum splash duration elapsed: show progress and the close button
                case 3:
                    getView().findViewById(R.id.progress_group).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.close).setVisibility(View.VISIBLE);
                    break;
                // extended duration elapsed: show the longer fetching message
                case 7:
                    TextView message = getView().findViewById(R.id.progress_message);
                    message.setText(R.string.fb_ts_configuration_fetching_extended);
                    break;
            }
            return false;
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fb_fragment_splash_screen, container, false);
        TextView sdkVersion = view.findViewById(R.id.sdk_version);
        // The SDK version text is built by formatting a fixed version string into a resource
        // template.
        sdkVersion.setText(getString(R.string.fb_ts_sdk_version, "2.6.0"));

        View close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public final void onPause() {
        TestSuiteMessenger.unregister(3, progressCallback);
        TestSuiteMessenger.unregister(7, progressCallback);
        // Removing the queued messages, not just unregistering, keeps stale timers from firing
        // after a later resume re-registers.
        TestSuiteMessenger.handler.removeMessages(7);
        TestSuiteMessenger.handler.removeMessages(3);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        TestSuiteMessenger.register(3, progressCallback);
        TestSuiteMessenger.register(7, progressCallback);
        TestSuiteMessenger.handler.sendEmptyMessageDelayed(
                3,
                getResources().getInteger(R.integer.fb_splash_screen_min_duration)
        );
        TestSuiteMessenger.handler.sendEmptyMessageDelayed(
                7,
                getResources().getInteger(R.integer.fb_splash_screen_extended_duration)
        );
    }
}
