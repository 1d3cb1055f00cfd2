/*
 * Drives one full-screen placement row. The request button fetches through the controller and
 * disables the show button; the fetch listener stores the result and the error and calls
 * showResult, which enables the show button on success or shows a custom toast naming the
 * placement and the failure reason. Clicking show asks the controller to display the placement and
 * clears the fetch state, so the ad must be requested again. Because the state lives in the
 * holder's fields, a rebound row gets back its spinner or its result.
 */
package com.fyber.fairbid.sdk.testsuite.placements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.controller.PlacementController;

/**
 * {@link PlacementHolder} implementation for full screen ad placement types and mediated rewarded
 * video placements.
 */
final class FullScreenPlacementHolder extends PlacementHolder {
    private SettableFuture<FetchResult> fetchFuture;
    private FetchResult fetchResult;
    /**
     * Exception from the fetch future; used for the message only when there is no result.
     */
    private Throwable fetchError;

    FullScreenPlacementHolder(final PlacementController.Placement placement, final PlacementController controller) {
        super(placement, controller);
    }

    /**
     * Returns early when no row is bound; the result stays in the fields and bindViews shows it on
     * the next bind, since it calls this for a finished future.
     */
    private void showResult() {
        if (itemView == null) {
            return;
        }
        setLoading(false);
        // A failure is taken from the result's fetch failure if there is a result, and from the
        // exception message otherwise, if the exception has one.
        if (fetchResult != null && fetchResult.isSuccess()) {
            showButton.setBackgroundResource(R.drawable.fb_ts_button_background_default);
            showButton.setEnabled(true);
        } else {
            showButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled);
            showButton.setEnabled(false);
            String errorMessage = "Unknown Error";
            if (fetchResult != null) {
                errorMessage = fetchResult.getFetchFailure().message;
            } else if (fetchError != null && fetchError.getLocalizedMessage() != null) {
                errorMessage = fetchError.getLocalizedMessage();
                // Keeps only the text after the last colon: "java.lang.Exception: No fill" becomes
                // " No fill", and the trim below turns it into "No fill".
                int lastColon = errorMessage.lastIndexOf(':');
                if (errorMessage.contains(":")) {
                    errorMessage = errorMessage.substring(lastColon + 1);
                }
            }
            errorMessage = errorMessage.trim();

            // The toast uses a custom inflated layout, so the text is set on that layout's
            // android.R.id.message view rather than only through makeText.
            final Context ctx = itemView.getContext();
            final String errorMessageString = placement.name + ": " + errorMessage;
            final Toast toast = Toast.makeText(ctx, errorMessageString, Toast.LENGTH_LONG);
            final LayoutInflater inflater = LayoutInflater.from(ctx);
            final View v = inflater.inflate(R.layout.fb_error_toast, null);
            final TextView textMessage = v.findViewById(android.R.id.message);
            textMessage.setText(errorMessageString);
            toast.setView(v);
            toast.show();

        }
    }

    /**
     * Both fields are written before showResult, which picks the message source from them.
     */
    private final SettableFuture.Listener<FetchResult> fetchListener = new SettableFuture.Listener<FetchResult>() {
        @Override
        public void onComplete(final FetchResult fetchResult, final Throwable throwable) {
            FullScreenPlacementHolder.this.fetchResult = fetchResult;
            FullScreenPlacementHolder.this.fetchError = throwable;
            showResult();
        }
    };

    @Override
    public final void bindViews(final View itemView) {
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each click starts a new fetch and replaces the stored future; the listener
                // attached to every future writes the fields when that future completes.
                fetchFuture = controller.fetch(placement.name);
                fetchFuture.addListener(fetchListener, executor);
                setLoading(true);
                showButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled);
                showButton.setEnabled(false);
            }
        });

        // Rebind restore: a pending fetch shows the spinner with show disabled, and a finished one
        // replays showResult.
        if (fetchFuture != null) {
            if (!fetchFuture.isDone()) {
                setLoading(true);
                showButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled);
                showButton.setEnabled(false);
            } else {
                showResult();
            }
        }

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clearing the future after showing makes later binds present an idle row until a
                // new request.
                controller.show(placement.name);
                fetchFuture = null;
                fetchResult = null;
                showButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled);
                showButton.setEnabled(false);
            }
        });
    }
}
