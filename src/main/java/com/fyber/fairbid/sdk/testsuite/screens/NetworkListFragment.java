/*
 * Shows the list of mediated networks with an overall happy or sad integration banner, and opens a
 * per-network detail screen when a row is tapped. onViewCreated builds the views and the row
 * adapter, and onStart depends on that because it registers both the adapter and the banner
 * callback with TestSuiteMessenger. It then asks AdapterStatusRepository to publish statuses,
 * which arrive as messages. A code-1 message replaces the adapter's network list. A code-2 message
 * carries missing and total counts for the banner. onStop unregisters both, so no message reaches
 * the fragment while it is stopped.
 */
package com.fyber.fairbid.sdk.testsuite.screens;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.adapters.AdapterStatus;
import com.fyber.fairbid.sdk.testsuite.adapters.AdapterStatusRepository;
import com.fyber.fairbid.sdk.testsuite.adapter.BaseListAdapter;
import com.fyber.fairbid.sdk.testsuite.messaging.TestSuiteMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetworkListFragment extends Fragment {
    private View statusFrame;
    private ImageView statusIcon;
    private TextView statusText, summaryText;
    private NetworkListAdapter adapter;
    /**
     * Updates the banner from a code-2 message: arg1 is the number of networks with problems and
     * arg2 the total. For example, arg1=2 and arg2=10 picks the sad colour and icon, and the
     * summary string is formatted with 2 and 10.
     */
    private Handler.Callback statusCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            int missingNetworks = msg.arg1, totalNetworks = msg.arg2;

            // Only a strictly positive count counts as sad, so zero (or any negative value) shows
            // the happy state.
            if (missingNetworks > 0) {
                // sad path
                statusFrame.setBackgroundResource(R.color.fb_ts_sad);
                statusIcon.setImageResource(R.drawable.fb_ic_smiley_sad);
                statusText.setText(R.string.fb_ts_mediation_status_sad);
                summaryText.setText(getString(R.string.fb_ts_mediation_summary_sad, missingNetworks, totalNetworks));
            } else {
                // happy path
                statusFrame.setBackgroundResource(R.color.fb_ts_happy);
                statusIcon.setImageResource(R.drawable.fb_ic_smiley_happy);
                statusText.setText(R.string.fb_ts_mediation_status_happy);
                summaryText.setText(R.string.fb_ts_mediation_summary_happy);
            }
            // Returns false, so the message is not marked as consumed by this callback.
            return false;
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fb_fragment_networks_list, container, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The adapter is created in onViewCreated, which runs before onStart, so it is already set
        // here.
        TestSuiteMessenger.register(1, adapter);
        TestSuiteMessenger.register(2, statusCallback);
        // Publishing comes after both registrations so the resulting messages reach these
        // callbacks.
        AdapterStatusRepository.getInstance().publishStatuses();
    }

    @Override
    public final void onStop() {
        TestSuiteMessenger.unregister(1, adapter);
        TestSuiteMessenger.unregister(2, statusCallback);
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView networksList = view.findViewById(R.id.networks_list);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        adapter = new NetworkListAdapter(inflater);
        ArrayList<ListView.FixedViewInfo> footers = new ArrayList<>();
        // The footer needs the ListView's inner FixedViewInfo class. Marking it not selectable
        // keeps it from producing item clicks, so the cast in onItemClick only sees network rows.
        ListView.FixedViewInfo footerView = networksList.new FixedViewInfo();
        TextView footerText = (TextView) inflater.inflate(R.layout.fb_row_section_footer, networksList, false);
        footerText.setText(R.string.fb_ts_mediation_network_list_footer);
        footerView.view = footerText;
        footerView.isSelectable = false;
        footers.add(footerView);
        // The network adapter is wrapped with no headers and the single footer, so positions for
        // the network rows match the adapter's indices.
        networksList.setAdapter(new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), footers, adapter));
        networksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterStatus selectedNetwork = (AdapterStatus) parent.getItemAtPosition(position);
                // The detail fragment is added on top of this one rather than replacing it, and
                // the back-stack entry lets a back press (or the detail's back button) return
                // here.
                getFragmentManager().beginTransaction()
                        .add(R.id.fragment_frame, NetworkStatusFragment.newInstance(selectedNetwork.name))
                        .addToBackStack(null)
                        .commit();
            }
        });

        statusFrame = view.findViewById(R.id.status_frame);
        statusIcon = view.findViewById(R.id.status_icon);
        summaryText = view.findViewById(R.id.status_mediation_summary);
        statusText = view.findViewById(R.id.status_display);

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Row adapter that is also the message callback. Its list starts empty, so getCount is 0 until
     * the first code-1 message arrives.
     */
    private static final class NetworkListAdapter extends BaseListAdapter implements Handler.Callback {
        private List<AdapterStatus> networks = Collections.emptyList();

        NetworkListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        protected final View createRowView(LayoutInflater inflater, int viewType, ViewGroup parent) {
            return inflater.inflate(R.layout.fb_row_info_two_lines, parent, false);
        }

        @Override
        protected final Object getRowItem(int position) {
            return networks.get(position);
        }

        @Override
        protected final void bindRow(View view, Object data) {
            AdapterStatus status = (AdapterStatus) data;

            TextView firstLine = view.findViewById(R.id.text_first_line);
            TextView secondLine = view.findViewById(R.id.text_second_line);
            ImageView primaryIcon = view.findViewById(R.id.primary_icon);
            ImageView secondaryIcon = view.findViewById(R.id.secondary_icon);

            firstLine.setText(status.name);

            secondaryIcon.setImageResource(R.drawable.fb_ic_warning);
            primaryIcon.setImageResource(status.iconRes);

            // An unhealthy network gets one line per failed check. For example, a missing SDK plus
            // missing credentials produces two lines joined by a newline.
            if (!status.isHealthy()) {
                secondaryIcon.setVisibility(View.VISIBLE);
                Resources resources = view.getResources();
                List<String> errorLines = new ArrayList<>();
                if (!status.sdkIntegrated) {
                    errorLines.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_sdk));
                }
                if (!status.configured) {
                    errorLines.add(resources.getString(R.string.fb_ts_mediation_network_status_no_dashboard_config));
                }
                if (!status.credentialsFound) {
                    errorLines.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_credentials));
                }
                if (status.hasMissingActivities()) {
                    errorLines.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_activities));
                }
                if (status.hasMissingPermissions()) {
                    errorLines.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_permissions));
                }
                secondLine.setText(TextUtils.join("\n", errorLines));
                secondLine.setTextAppearance(view.getContext(), R.style.FB_ListView_TextAppearance_Error);
            } else {
                secondaryIcon.setVisibility(View.GONE);
                secondLine.setText(R.string.fb_ts_mediation_network_status_success);
                secondLine.setTextAppearance(view.getContext(), R.style.FB_ListView_TextAppearance);
            }
        }

        @Override
        public final int getCount() {
            return networks.size();
        }

        @Override
        public final long getItemId(int position) {
            // Item ids are just positions, so they are not stable across list replacements.
            return position;
        }

        @Override
        public final boolean handleMessage(Message msg) {
            // Replaces the whole list with the message payload, unchecked, and redraws. Returning
            // true reports the message as handled.
            networks = (List<AdapterStatus>) msg.obj;
            notifyDataSetChanged();
            return true;
        }
    }
}
