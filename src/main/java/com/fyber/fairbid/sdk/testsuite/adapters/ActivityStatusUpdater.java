/*
 * Refreshes the integration checks on the shared AdapterStatusRepository and then republishes its
 * statuses. Manifest activities are scanned only once, guarded by the repository's
 * activitiesChecked flag, while permissions are re-checked on every run. Both checks need the
 * application context and are skipped while it is null, though statuses are still published.
 */
package com.fyber.fairbid.sdk.testsuite.adapters;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ActivityStatusUpdater implements Runnable {
    final AdapterStatusRepository repository;

    public ActivityStatusUpdater(AdapterStatusRepository adapterStatusRepository) {
        repository = adapterStatusRepository;
    }

    @Override
    public final void run() {
        final AdapterStatusRepository repository = this.repository;
        // activitiesChecked stays false while there is no context, so the activity scan is retried on
        // the next run.
        if (!repository.activitiesChecked) {
            final Context context = MediationManager.getInstance().contextRef.getApp();
            if (context != null) {
                for (final NetworkAdapter networkAdapter : repository.adapters) {
                    // Adapters with no status matching their marketing name are skipped and get no
                    // missing-activity list.
                    final AdapterStatus adapterStatus = repository.findStatus(networkAdapter.getMarketingName());
                    if (adapterStatus == null) {
                        continue;
                    }

                    final List<String> missingActivities = new ArrayList<>();
                    for (final String name : networkAdapter.getActivities()) {
                        if (!Utils.isActivityDeclared(context, name)) {
                            missingActivities.add(name);
                        }
                    }
                    // The list is replaced, not merged, so an empty list means every activity the
                    // adapter declares was found.
                    adapterStatus.missingActivities = missingActivities;
                }
                repository.activitiesChecked = true;
            }
        }

        final Context context = MediationManager.getInstance().contextRef.getApp();
        if (context != null) {
            for (final NetworkAdapter networkAdapter : repository.adapters) {
                final AdapterStatus adapterStatus = repository.findStatus(networkAdapter.getMarketingName());
                if (adapterStatus == null) {
                    continue;
                }

                final PackageManager pm = context.getPackageManager();
                final String pkgName = context.getPackageName();

                final List<String> missingPermissions = new ArrayList<>();
                for (final String permission : networkAdapter.getPermissions()) {
                    // Only an explicit PERMISSION_DENIED counts as missing; any other
                    // checkPermission result counts as granted.
                    final boolean hasPermission = pm.checkPermission(permission, pkgName) != PackageManager.PERMISSION_DENIED;
                    if (!hasPermission) {
                        Logger.warn("Permission " + permission + " is missing from your manifest and is required for " + networkAdapter.getMarketingName());
                        missingPermissions.add(permission);
                    }
                }
                adapterStatus.missingPermissions = missingPermissions;
            }
        }
        // Runs even without a context, so each run republishes the last known results.
        repository.publishStatuses();
    }
}
