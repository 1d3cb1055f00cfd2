/*
 * Checks the promotion path outside GDPR countries. ShowPromotion reports the refused GDPR result,
 * then whether the promotion loaded, and starts PromotionActivity; a second call while that
 * activity is open reports already in progress, and closing it fires the close callback once. The
 * second test maps a video entry and a server with nothing added to their results.
 */
package com.veldanix.promotion.Unity3d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.veldanix.promotion.GDPROptInStatus;
import com.veldanix.promotion.PromotionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import standin.PromotionServer;

public class PromotionTest extends BridgeTestBase
{
    private final AtomicInteger closed = new AtomicInteger();

    @Test
    public void outsideGdprCountryRefusesThenLoadsAndClosingFiresClosedCallback() throws Exception
    {
        // Adds the game's own package and one other game, both with null in the video slot; the
        // second test passes a trailer URL there instead.
        server.add(game.getPackageName(), "This game", null).add("com.veldanix.puzzle", "Puzzle", null);
        country("us");
        Unity3dHelper.ShowPromotion(results::add, closed::incrementAndGet);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue(), PromotionResultEnum.PROMOTION_LOADED.GetValue()), results);
        assertEquals(GDPROptInStatus.NOT_GDPR_COUNTRY.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
        ActivityController<PromotionActivity> promotion = open();

        results.clear();
        Unity3dHelper.ShowPromotion(results::add, closed::incrementAndGet);
        await(() -> results.size() == 1);
        assertEquals(Collections.singletonList(PromotionResultEnum.PROMOTION_FAILED_ALREADY_IN_PROGRESS.GetValue()), results);

        // Clicks the first Button found in the promotion's window, then takes the activity through
        // to destroy; the two together must give exactly one close callback.
        find(promotion.get().getWindow().getDecorView(), Button.class).performClick();
        promotion.pause().stop().destroy();
        assertEquals(1, closed.get());
    }

    @Test
    public void videoPromotionAndServerErrorAreMapped() throws Exception
    {
        server.add(game.getPackageName(), "This game", null).add("com.veldanix.racing", "Racing", server.url() + "/trailer.mp4");
        country("us");
        Unity3dHelper.ShowPromotion(results::add, closed::incrementAndGet);
        await(() -> results.size() == 2);
        assertEquals(PromotionResultEnum.PROMOTION_LOADED_WITH_VIDEO.GetValue(), (int) results.get(1));
        ActivityController<PromotionActivity> promotion = open();
        // The promotion is finished and destroyed before the next call; otherwise that call would
        // find one still open, as the first test shows.
        promotion.get().finish();
        promotion.pause().stop().destroy();

        // A second server with nothing added replaces the endpoint. The wait stays inside the try
        // so the server is still up when it answers; try-with-resources closes it, and the base
        // class clears the property afterwards.
        try (PromotionServer unaware = PromotionServer.start())
        {
            System.setProperty("veldanix.promotion.endpoint", unaware.url());
            results.clear();
            Unity3dHelper.ShowPromotion(results::add, closed::incrementAndGet);
            await(() -> results.size() == 1);
        }
        assertEquals(Collections.singletonList(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue()), results);
    }

    private ActivityController<PromotionActivity> open()
    {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PromotionActivity.class, intent).setup();
    }
}
