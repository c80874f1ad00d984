/*
 * Drives app screens end to end under Robolectric. The constructor creates AudioService and
 * AudioCacheService and makes bindService hand out their binders. start builds a screen, then idle
 * keeps passing started-service intents to service instances and running the main looper until
 * await's condition holds. controller always refers to the newest screen, and every view helper
 * reads it through screen(), so these helpers fit only after start. serve, bind and stopServer
 * handle the loopback HTTP server, and a test changes status between requests to make it fail.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a screen as the app joins it under Robolectric: the screen's bindService calls reach the
 * real AudioService and AudioCacheService, every service it starts gets its intent in the running
 * instance of its class, as the system does, and every track plays for ten seconds on Robolectric's
 * MediaPlayer. It drives the screen it started last as a user does, and serves a test's remote files
 * from a loopback HTTP server.
 */
final class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Keyed by class name, each service class gets one instance, built at its first start and
     * reused afterward.
     */
    private final Map<String, Service> started = new HashMap<>();
    /** Robolectric lists each bind among the started services; these binds are no starts. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * Set by start and replaced by recreateWhileInfoLoads.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Set by serve; it stays null if serve is never called.
     */
    private HttpServer server;
    /** The HTTP status the loopback server answers with. */
    volatile int status = 200;

    /** What the loopback server sends for a request path. */
    interface Body {
        /**
         * Called on a server thread for each request with the request's path.
         */
        byte[] of(String path) throws IOException;
    }

    ScreenHarness() {
        // Every data source reports a duration of 10000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registering the instances makes idle give these same objects the intents sent to their
        // classes.
        for (Service service : new Service[] {audioService, cacheService}) {
            started.put(service.getClass().getName(), service);
        }
        // Robolectric keeps one default binder for every bind: the cache service's. AudioService's
        // binder answers the intents the screens bind it with (START in onStart, PLAY in playTrack).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(new Intent(app, AudioCacheService.class)));
        // (playTrack binds with the PLAY intent it has just started, so that one stays a start)
        binds.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        // idle skips START intents to AudioService, because the screen only binds with them.
        binds.add(new Intent.FilterComparison(new Intent("com.obritra.Adan.beautiful.audio.action.START", null, app, AudioService.class)));
        // Each of these bind intents gets the binder AudioService returns for that very intent.
        for (String action : new String[] {"com.obritra.Adan.beautiful.audio.action.START", audioService.getPlayAction()}) {
            Intent bind = new Intent(action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audioService.onBind(bind));
        }
    }

    /** Starts the screen as its manifest entry does and runs what it starts, the cache load included. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        // setup takes the screen through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
        this.controller = controller;
        // idle passes on the intents the screen started, and await then waits for cacheService to
        // finish loading.
        idle();
        await(() -> !cacheService.loading);
        return controller;
    }

    /**
     * Asks for the row's track info and recreates the screen while it loads, as Android does with
     * the progress dialog (3) showing; gives the title of the track info (2) the new screen shows.
     * Robolectric keeps shown dialogs to itself, so the dialog goes into the saved state here as
     * Activity saves it.
     */
    String recreateWhileInfoLoads(int position) throws Exception {
        // The old controller is kept so its class and intent can build the new screen after it is
        // destroyed.
        ActivityController<? extends Activity> old = controller;
        RoboMenuItem item = new RoboMenuItem(position);
        // The position goes in as the item id, under group 6.
        item.setGroupId(6);
        old.get().onContextItemSelected(item);
        Bundle state = new Bundle();
        Bundle dialogs = new Bundle();
        // These keys match the ones Activity uses for its saved-dialogs bundle, and dialog 3 is
        // saved under them.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", shadowOf(old.get()).getDialogById(3).onSaveInstanceState());
        // The old screen saves its state and is destroyed before the new one is built, in
        // Android's order.
        old.pause().stop().saveInstanceState(state).destroy();
        // The dialogs are added after saveInstanceState filled the bundle, so the restore finds
        // them.
        state.putBundle("android:savedDialogs", dialogs);
        // setup(state) passes the bundle to the new screen's create and restore steps.
        controller = Robolectric.buildActivity(old.get().getClass(), old.getIntent()).setup(state);
        // The track info dialog, id 2, shows once the load that began before the recreation
        // finishes.
        await(() -> shadowOf(screen()).getDialogById(2) != null && shadowOf(screen()).getDialogById(2).isShowing());
        return text(shadowOf(screen()).getDialogById(2), R.id.title_text);
    }

    /** The screen started last (after a recreation, the new one). */
    private ListActivity screen() {
        return (ListActivity) controller.get();
    }

    /** Hands each started-service intent to its service, then runs the main looper. */
    @SuppressWarnings("unchecked")
    void idle() throws Exception {
        // The loop runs until no started intent is left, including intents that services start
        // while handling.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // FilterComparison ignores extras, so any intent matching a bind in action, component
            // and the like is skipped.
            if (binds.contains(new Intent.FilterComparison(next))) {
                continue;
            }
            String name = next.getComponent().getClassName();
            // The first start of an unknown service builds it with that same intent.
            if (!started.containsKey(name)) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                started.put(name, Robolectric.buildService(type, next).create().get());
            }
            // The start id is the number of service instances, for example 2 while only the two
            // bound services exist.
            started.get(name).onStartCommand(next, 0, started.size());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs services and the main looper until done holds (work on other threads included). */
    void await(BooleanSupplier done) throws Exception {
        // At most 500 rounds of idle and a 10 ms sleep, at least 5 seconds of waiting, before the
        // assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper for ms of its clock. */
    void idleFor(long ms) {
        // This advances the looper's clock, so posted and delayed tasks due within ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) throws Exception {
        screen().findViewById(id).performClick();
        idle();
    }

    void menu(int id) throws Exception {
        shadowOf(screen()).clickMenuItem(id);
        idle();
    }

    /** The list row at position, after a frame in which the list lays out its rows again. */
    View row(int position) {
        // 50 ms of looper time lets the list lay out its rows again.
        idleFor(50);
        ListView list = screen().getListView();
        // Children count from the first visible row, so position 5 with row 3 at the top is child
        // 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    void play(int position) throws Exception {
        screen().getListView().performItemClick(row(position), position, position);
        idle();
    }

    /** Long-presses the row and picks the context menu item with that title. */
    void contextItem(int position, int title) throws Exception {
        // The context menu shows as a dialog, so the latest dialog holds its items.
        assertTrue(screen().getListView().showContextMenuForChild(row(position)));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = screen().getString(title);
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their displayed text against the string resource.
            if (wanted.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no context item " + wanted);
    }

    /** Clicks the repeat indicator through one, all and off: each click's toast, icon and mode. */
    void cycleRepeat(Supplier<RepeatMode> mode) throws Exception {
        // The three arrays line up by index. The order one, all, off assumes repeat starts at off.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(screen().getString(toasts[i]), toast());
            assertEquals(icons[i], image(R.id.indicator_repeat));
            assertEquals(modes[i], mode.get());
        }
    }

    /** The user drags the seek bar to ms. */
    void seek(int ms) throws Exception {
        SeekBar bar = (SeekBar) screen().findViewById(R.id.seekbar);
        // fromUser is true, as in a drag, and ms goes in as the bar's progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        idle();
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    String text(int id) {
        return text(screen().getWindow().getDecorView(), id);
    }

    /** The dialog's text, or null where the dialog hides it. */
    String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Only a visible view counts; a gone or invisible view gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    boolean visible(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the row's title is bold, as the current track's is. */
    boolean bold(int position) {
        Typeface face = ((TextView) row(position).findViewById(android.R.id.text1)).getTypeface();
        // A null typeface counts as not bold, and only exactly BOLD counts, not BOLD_ITALIC.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    /** The drawable resource an image view of the screen shows. */
    int image(int id) {
        // This is the resource id the drawable was created from.
        return shadowOf(((ImageView) screen().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the refresh item's progress view shows in the action bar. */
    boolean spinning() {
        return spinning(screen().getWindow().getDecorView());
    }

    private static boolean spinning(View view) {
        // Only the exact ProgressBar class counts, and isShown also requires every ancestor to be
        // visible.
        if (view.getClass() == ProgressBar.class && view.isShown()) {
            return true;
        }
        // Depth first over the view tree; a view that is not a group has no children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The data source a screen reads the packaged track's tags from (keyed by its offset in the apk). */
    DataSource asset(String path) throws IOException {
        // The transform keys a data source as "asset@" plus its offset, so this key equals the one
        // the screen's own open of the asset produces.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /** Serves body on 127.0.0.1:port with the status above until stopServer. */
    void serve(int port, Body body) throws Exception {
        server = bind(port);
        server.createContext("/", exchange -> {
            byte[] bytes = body.of(exchange.getRequestURI().getPath());
            // status is read for each request, so a test's change applies from the next request
            // on.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** A server on 127.0.0.1:port once no other build's test holds the port (for up to a minute). */
    static HttpServer bind(int port) throws Exception {
        // Up to 1200 retries 50 ms apart, about 60 seconds, before the BindException is thrown.
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (i == 1200) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    void stopServer() {
        // Does nothing if serve was never called.
        if (server != null) {
            server.stop(0);
        }
    }
}
