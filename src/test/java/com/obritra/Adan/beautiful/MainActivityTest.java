package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MARKET = "market://details?id=com.obritra.Adan.beautiful";
    private static final String PLAY = "http://play.google.com/store/apps/details?id=com.obritra.Adan.beautiful";

    private Application app;
    private MainActivity launcher;

    @Before
    public void startLauncher() {
        app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The package restriction limits the search to this app's manifest, and asserting the name
        // checks that the launcher category leads to MainActivity.
        ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        // Building from the resolved component's intent starts the activity as the launcher would,
        // and setup runs it up to resumed.
        launcher = Robolectric.buildActivity(MainActivity.class, main.setClassName(info.packageName, info.name)).setup().get();
        // Starting an intent that no activity handles throws, as on a device.
        shadowOf(app).checkActivities(true);
    }

    private Intent click(String name) {
        ListView list = launcher.getListView();
        // The row position is the label's index in launcher_names; a label missing from the array
        // gives -1.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.launcher_names)).indexOf(name);
        list.performItemClick(null, position, position);
        // This is the first activity intent not yet consumed, or null if the click started none.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void handle(String url) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        // The package and class are only labels; any handler makes the intent resolve.
        handler.activityInfo.packageName = "store";
        handler.activityInfo.name = "store.View";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Only a VIEW intent with exactly this URI resolves to the handler.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), handler);
    }

    @Test
    public void screenEntryStartsThatScreen() {
        // By name: the screens come into the build separately.
        assertEquals("com.obritra.Adan.beautiful.Audio74990", click("Audio74990").getComponent().getClassName());
    }

    @Test
    public void storeEntryOpensTheMarketApp() {
        handle(MARKET);
        handle(PLAY);
        // Both URLs resolve, yet the market URI is the one started.
        assertEquals(Uri.parse(MARKET), click("Market65467").getData());
    }

    @Test
    public void storeEntryFallsBackToThePlayPageWithoutAMarketApp() {
        handle(PLAY);
        // With only the web page registered, the started intent carries the PLAY URI.
        assertEquals(Uri.parse(PLAY), click("Market65467").getData());
    }
}
