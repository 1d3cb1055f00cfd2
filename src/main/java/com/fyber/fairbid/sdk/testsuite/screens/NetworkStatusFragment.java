/*
 * Detail screen for one network, chosen by the NETWORK_NAME argument set in newInstance.
 * onViewCreated builds a status section of InfoRows from the repository's AdapterStatus, plus two
 * placement sections. The list first shows only the status rows. onStart registers resultCallback
 * for codes 4 and 5 and links both PlacementAdapters to the network's NetworkAdapter as
 * controller. Each matching result message then rebuilds the list, showing only the non-empty
 * sections. onStop undoes the linking, detaches the network's config listener and unregisters, and
 * onDestroyView releases banners held by the placement adapters.
 */
package com.fyber.fairbid.sdk.testsuite.screens;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.adapters.AdapterStatus;
import com.fyber.fairbid.sdk.testsuite.adapters.AdapterStatusRepository;
import com.fyber.fairbid.sdk.testsuite.adapters.NetworkAdapter;
import com.fyber.fairbid.sdk.testsuite.adapters.CompatibleNetworks;
import com.fyber.fairbid.sdk.testsuite.lists.CompositeAdapter;
import com.fyber.fairbid.sdk.testsuite.lists.SectionAdapter;
import com.fyber.fairbid.sdk.testsuite.messaging.TestSuiteMessenger;
import com.fyber.fairbid.sdk.testsuite.placements.InfoRow;
import com.fyber.fairbid.sdk.testsuite.placements.InfoRowAdapter;
import com.fyber.fairbid.sdk.testsuite.placements.PlacementAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class NetworkStatusFragment extends Fragment {
    private ListView listView;
    private NetworkAdapter network;
    private ListAdapter headerAdapter;
    private ListAdapter placementsSection;
    private ListAdapter programmaticSection;
    private PlacementAdapter placementsAdapter;
    private PlacementAdapter programmaticAdapter;
    private CompositeAdapter combinedAdapter;
    /**
     * Handles placement results for both codes. The Pair's first element is a network name, and
     * results for any other network than this screen's argument are ignored.
     */
    private Handler.Callback resultCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message message) {
            Pair<String, List> results = (Pair<String, List>) message.obj;

            if (!results.first.equals(getArguments().getString("NETWORK_NAME"))) {
                return false;
            }

            List placements = results.second;
            // message 4 carries mediation placements, anything else programmatic ones
            if (message.what == 4) {
                placementsAdapter.setPlacements(placements);
            } else {
                programmaticAdapter.setPlacements(placements);
            }

            // The section list is rebuilt on every result. For example, three mediation placements
            // and an empty programmatic list give the status header section plus the mediation
            // section only.
            List<ListAdapter> sections = new ArrayList<>();
            sections.add(headerAdapter);
            if (placementsAdapter.getCount() > 0) {
                sections.add(placementsSection);
            }
            if (programmaticAdapter.getCount() > 0) {
                sections.add(programmaticSection);
            }

            // A fresh CompositeAdapter is set each time rather than updating the old one in place.
            combinedAdapter = new CompositeAdapter();
            combinedAdapter.setSections(sections);
            listView.setAdapter(combinedAdapter);

            return false;
        }
    };

    @NonNull
    private ListView.FixedViewInfo createRow(@NonNull LayoutInflater inflater, String data, @LayoutRes int layout, @StringRes int textRes) {
        ListView.FixedViewInfo fixedViewInfo = listView.new FixedViewInfo();
        fixedViewInfo.data = data;
        fixedViewInfo.isSelectable = false;
        fixedViewInfo.view = inflater.inflate(layout, listView, false);
        ((TextView) fixedViewInfo.view).setText(textRes);
        return fixedViewInfo;
    }

    /**
     * Stores the name under NETWORK_NAME. resultCallback, onStart and onViewCreated all read that
     * key, so a fragment built without this factory has no network to show.
     */
    public static NetworkStatusFragment newInstance(@NonNull String name) {
        NetworkStatusFragment fragment = new NetworkStatusFragment();
        Bundle arguments = new Bundle();
        arguments.putString("NETWORK_NAME", name);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    private ArrayList<ListView.FixedViewInfo> createSectionHeader(LayoutInflater inflater, String data, @StringRes int textRes) {
        return new ArrayList<>(Collections.singleton(createRow(inflater, data, R.layout.fb_row_section_header, textRes)));
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fb_fragment_network_status, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Both placement adapters are created in onViewCreated, so they exist whenever a view has
        // been created.
        placementsAdapter.releaseBanners();
        programmaticAdapter.releaseBanners();
    }

    @Override
    public final void onStart() {
        super.onStart();
        TestSuiteMessenger.register(4, resultCallback);
        TestSuiteMessenger.register(5, resultCallback);
        // Looks up the controller fresh on every start. onStop clears it, so controllers are only
        // set while the fragment is started.
        network = NetworkAdapter.forName(getArguments().getString("NETWORK_NAME"));
        placementsAdapter.controller = network;
        programmaticAdapter.controller = network;
    }

    @Override
    public final void onStop() {
        programmaticAdapter.controller = null;
        placementsAdapter.controller = null;
        MediateEndpointRequester endpointRequester = MediationManager.getInstance().mediateEndpointRequester;
        // Relies on onStart having set network. The network's config listener is removed from the
        // shared endpoint requester before the reference is dropped.
        endpointRequester.configChangedListeners.remove(network.configChangedListener);
        network = null;
        TestSuiteMessenger.unregister(4, resultCallback);
        TestSuiteMessenger.unregister(5, resultCallback);
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getActivity().getFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getActivity().finish();
            }
        });

        listView = view.findViewById(R.id.network_status_info_list);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());

        ArrayList<ListView.FixedViewInfo> networkIntegrationStatusHeaders = createSectionHeader(inflater, "Status", R.string.fb_ts_network_integration_status_header);
        ArrayList<ListView.FixedViewInfo> networkIntegrationStatusFooters = new ArrayList<>();

        AdapterStatus adapterStatus = AdapterStatusRepository.getInstance().findStatus(getArguments().getString("NETWORK_NAME"));

        ((TextView) view.findViewById(R.id.network_name)).setText(adapterStatus.name);

        StringBuilder credentialsText = new StringBuilder();
        // Credentials are listed only when found, separated by a comma and newline. For example,
        // ["a", "b"] becomes "a,\nb", and an empty array leaves the text empty.
        if (adapterStatus.credentialsFound) {
            for (String credential : adapterStatus.credentials) {
                if (credentialsText.length() > 0) {
                    credentialsText.append(",\n");
                }
                credentialsText.append(credential);
            }
        }

        // Five checks, in order: dashboard configuration, credentials, SDK, activities and
        // permissions. Each has a success and a failure variant, and the failure variant passes
        // true as its third argument.
        InfoRow[] networkIntegrationInfo = {
                adapterStatus.configured ?
                        new InfoRow(
                                R.string.fb_ts_network_configuration_ok_first_line,
                                R.drawable.fb_ic_configured_success,
                                false,
                                true,
                                getString(R.string.fb_ts_network_configuration_second_line)) :
                        new InfoRow(
                                R.string.fb_ts_network_configuration_failed_first_line,
                                R.drawable.fb_ic_configured_failure,
                                true,
                                true,
                                getString(R.string.fb_ts_network_configuration_second_line)),
                adapterStatus.credentialsFound ?
                        new InfoRow(
                                R.string.fb_ts_network_credentials_found,
                                R.drawable.fb_ic_credentials_success,
                                false,
                                credentialsText.length() > 0,
                                credentialsText.toString()
                        ) :
                        new InfoRow(R.string.fb_ts_network_credentials_not_found, R.drawable.fb_ic_credentials_failure, true, false, null),
                adapterStatus.sdkIntegrated ?
                        new InfoRow(
                                R.string.fb_ts_network_sdk_integrated,
                                R.drawable.fb_ic_sdk_integrated_success,
                                false,
                                !adapterStatus.sdkDetails.isEmpty(),
                                adapterStatus.sdkDetails) :
                        new InfoRow(
                                R.string.fb_ts_network_sdk_not_integrated,
                                R.drawable.fb_ic_sdk_integrated_failure,
                                true,
                                false,
                                null),
                !adapterStatus.hasMissingActivities() ?
                        new InfoRow(R.string.fb_ts_network_all_activities_present, R.drawable.fb_ic_activities_success, false, false, null) :
                        new InfoRow(R.string.fb_ts_network_missing_activities, R.drawable.fb_ic_activities_failure, true, false, null),
                !adapterStatus.hasMissingPermissions() ?
                        new InfoRow(R.string.fb_ts_network_all_permissions_present, R.drawable.fb_ic_permissions_success, false, false, null) :
                        new InfoRow(R.string.fb_ts_network_missing_permissions, R.drawable.fb_ic_permissions_failure, true, false, null),
        };

        // The status rows are shown as one section under the "Status" header and with no footer.
        ListAdapter networkStatus = new InfoRowAdapter(inflater, Arrays.asList(networkIntegrationInfo));
        headerAdapter = new SectionAdapter(networkIntegrationStatusHeaders, networkIntegrationStatusFooters, networkStatus);

        // Stops at the first highlighted row; a single highlighted check hides the actions in both
        // placement lists.
        boolean allChecksPassed = true;
        for (InfoRow row : networkIntegrationInfo) {
            if (row.highlighted) {
                allChecksPassed = false;
                break;
            }
        }

        placementsAdapter = new PlacementAdapter(inflater);
        placementsAdapter.setActionsVisible(allChecksPassed);
        ArrayList<ListView.FixedViewInfo> mediationPlacementsHeaders = createSectionHeader(LayoutInflater.from(getActivity()), "Mediation placements", R.string.fb_ts_network_mediation_placements_header);
        ArrayList<ListView.FixedViewInfo> mediationPlacementsFooters = new ArrayList<>();
        placementsSection = new SectionAdapter(mediationPlacementsHeaders, mediationPlacementsFooters, placementsAdapter);

        programmaticAdapter = new PlacementAdapter(inflater);
        programmaticAdapter.setActionsVisible(allChecksPassed);

        // Networks that CompatibleNetworks does not support get a footer in the programmatic
        // section saying testing is disabled. Supported ones get no footer.
        boolean fetchingEnabled = CompatibleNetworks.isSupported(adapterStatus.network);

        ArrayList<ListView.FixedViewInfo> programmaticPlacementsHeaders = createSectionHeader(LayoutInflater.from(getActivity()), "Programmatic placements", R.string.fb_ts_network_programmatic_placements_header);
        ArrayList<ListView.FixedViewInfo> programmaticPlacementsFooters = fetchingEnabled ?
                new ArrayList<ListView.FixedViewInfo>() :
                new ArrayList<>(Collections.singleton(
                        createRow(LayoutInflater.from(getActivity()), "PMN Testing disabled", R.layout.fb_row_section_footer, R.string.fb_ts_network_programmatic_testing_disabled)
                ));

        programmaticSection = new SectionAdapter(programmaticPlacementsHeaders, programmaticPlacementsFooters, programmaticAdapter);

        // Until a result message arrives, the list holds only the bare status rows. resultCallback
        // later swaps in the sectioned adapter.
        combinedAdapter = new CompositeAdapter();
        combinedAdapter.setSections(Collections.singletonList(networkStatus));

        listView.setAdapter(combinedAdapter);
    }
}
