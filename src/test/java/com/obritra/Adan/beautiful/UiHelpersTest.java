/*
 * Tests three UI helpers. TimeFormatter must turn milliseconds into m:ss or h:mm:ss.
 * ControlsHelper must repeat its callback on the main looper between startBlinking and
 * stopBlinking. AudioUiHelper's menu handling is checked through Screen, a minimal activity that
 * opens the About dialog.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
    /** A screen as the app's are: its menu goes to AudioUiHelper first, dialog 0 is About. */
    public static class Screen extends SherlockActivity {
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Because of the short-circuit, the base class sees an item only when the helper
            // returns false.
            return AudioUiHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }

        @Override
        protected Dialog onCreateDialog(int id) {
            return id == 0 ? AboutDialogFactory.createAboutDialog(this) : super.onCreateDialog(id);
        }
    }

    @Test
    public void timeFormatterForms() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms is 65 whole seconds, giving 1:05: the fraction is dropped, not rounded.
        assertEquals("1:05", TimeFormatter.format(65999));
        // 3665000 ms is 3665 s, or 1 h 1 min 5 s, and the minutes are padded once hours appear.
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }

    @Test
    public void controlsHelperRepeatsOnceWhileStartedUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        ControlsHelper helper = new ControlsHelper(runs::incrementAndGet);
        helper.startBlinking();
        // A second start while already running must not add a second chain; if it did, the count
        // below would be higher.
        helper.startBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs.get());
        helper.stopBlinking();
        // The count stays at 3 after stopping, so no callback is left pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs.get());
    }

    @Test
    public void menuHandlerShowsAboutAndPassesOtherItemsOn() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        // Home is handled neither by the helper nor by the base class, so the click returns false
        // and no dialog opens.
        assertFalse(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, (int) shadowOf(screen).getLastShownDialogId());
    }
}
