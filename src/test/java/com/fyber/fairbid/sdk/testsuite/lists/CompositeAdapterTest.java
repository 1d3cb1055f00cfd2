package com.fyber.fairbid.sdk.testsuite.lists;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.controller.PlacementController;
import com.fyber.fairbid.sdk.testsuite.placements.InfoRow;
import com.fyber.fairbid.sdk.testsuite.placements.InfoRowAdapter;
import com.fyber.fairbid.sdk.testsuite.placements.PlacementAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompositeAdapterTest {

    @Test
    public void eachSectionsViewTypesFollowThoseBeforeItWithinTheCount() {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);
        ListView.FixedViewInfo header = new ListView(context).new FixedViewInfo();
        header.view = new TextView(context);
        InfoRowAdapter info = new InfoRowAdapter(inflater,
                singletonList(new InfoRow(R.string.fb_ts_network_sdk_integrated, R.drawable.fb_ic_sdk_integrated_success, false, false, null)));
        PlacementAdapter placements = new PlacementAdapter(inflater);
        placements.setPlacements(asList(new PlacementController.Placement("i", Constants.AdType.INTERSTITIAL, true),
                new PlacementController.Placement("b", Constants.AdType.BANNER, true)));
        CompositeAdapter composite = new CompositeAdapter();
        composite.setSections(asList(new SectionAdapter(new ArrayList<>(singletonList(header)), new ArrayList<>(), info), placements));

        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < composite.getCount(); i++) {
            types.add(composite.getItemViewType(i));
        }
        assertEquals(asList(-2, 0, 1, 2), types);
        assertEquals(3, composite.getViewTypeCount());
    }
}
