/*
 * Checks the square promotion end to end: one fetch callback, then a view added on top of the
 * decor view, placed and rotated from the fractional transform, then detached again on removal.
 */
package com.veldanix.promotion.Unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class SquareTest extends BridgeTestBase
{
    @Test
    public void squareIsFetchedShownAtTransformPixelsAndRemoved() throws Exception
    {
        // Two entries are served, the first naming the game itself, and the square is expected to
        // describe the other one.
        server.add(game.getPackageName(), "This game", null).add("com.veldanix.puzzle", "Puzzle", null);
        Point screen = new Point();
        game.getWindowManager().getDefaultDisplay().getRealSize(screen);
        AtomicInteger loaded = new AtomicInteger();

        // On a 1080x1920 display this means left 540, top 480, width 270 and height 960 pixels,
        // each truncated by the int casts below, turned 30 degrees.
        Unity3dHelper.SetSquareTransform(0.5f, 0.25f, 0.25f, 0.5f, 30f);
        Unity3dHelper.FetchSquare(loaded::incrementAndGet);
        await(() -> loaded.get() == 1);
        Unity3dHelper.ShowSquare();

        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        // The square is expected to be the decor view's last child, drawn above the game.
        View square = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals("Puzzle", square.getContentDescription());
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) square.getLayoutParams();
        assertEquals((int) (screen.x * 0.5f), at.leftMargin);
        assertEquals((int) (screen.y * 0.25f), at.topMargin);
        assertEquals((int) (screen.x * 0.25f), at.width);
        assertEquals((int) (screen.y * 0.5f), at.height);
        assertEquals(30f, square.getRotation(), 0f);
        assertSame(decor, square.getParent());

        Unity3dHelper.RemoveSquare();
        assertNull(square.getParent());
    }
}
