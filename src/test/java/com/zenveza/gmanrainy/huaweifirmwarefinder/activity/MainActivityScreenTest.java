/*
 * Exercises the main screen as a user drives it with Robolectric: adding models through
 * SelectModelActivity results, removing saved models by long press, drawer items that start
 * activities or browser intents, the social and Telegram dialogs, the two-press back exit and the
 * warning about an installed updater package. Before each test the storage permissions are granted
 * and the first-start attention is marked read, so only the dialogs under test appear. startMain
 * waits until the list matches its adapter, and select fires a drawer item and idles the main
 * looper. The remaining helpers move time, draw frames, register packages and read the saved rows
 * from index 3 on.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.SettingsActivity;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.findByText;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.latestDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.tapInDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as a user drives it: adding and removing models, the drawer, back, the EMUI warning. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityScreenTest {

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    @Before
    public void attentionReadAndStorageGranted() {
        // Granting the storage permissions up front keeps a permission request from interrupting
        // the flows under test.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.prefWrite(app(), "pref_attention_is_read", true);
    }

    @Test
    public void addButtonAsksAttentionThenAppendsChosenModelInUpperCase() throws Exception {
        // With one saved model, the list is the current model, the separator, the add button and
        // then ALP-L09.
        Utils.prefWrite(app(), "pref_default_models", "ALP-L09");
        MainActivity activity = startMain();
        RecyclerView list = activity.findViewById(R.id.content_main_recyclerview);
        // Child 2 is the add button's row, after the current model and the separator.
        View add = list.getChildAt(2).findViewById(R.id.add_model_button);

        add.performClick();
        Dialog attention = latestDialog();
        assertNotNull(findByText(attention.getWindow().getDecorView(), activity.getString(R.string.change_model_attention)));
        // Ticking "don't show again" before OK is what stores pref_dont_show_model_attention,
        // which is checked just after.
        tapInDialog(activity.getString(R.string.dont_show_again));
        tapInDialog(activity.getString(R.string.ok));
        assertFalse(attention.isShowing());
        assertTrue(Utils.prefReadBoolean(activity, "pref_dont_show_model_attention", false));
        // The selection screen itself is not run. Its result is delivered directly with a
        // lowercase bla-l29, which the activity uppercases and appends after ALP-L09.
        shadowOf(activity).receiveResult(selectModelStarted(activity), MainActivity.RESULT_OK,
                new Intent().putExtra(SelectModelActivity.RESPONSE_KEY, "bla-l29"));
        idle(500);
        // The saved models are also written back as one comma-separated preference, in list order.
        assertEquals(Arrays.asList("ALP-L09", "BLA-L29"), savedRows(list));
        assertEquals("ALP-L09,BLA-L29", Utils.prefRead(activity, "pref_default_models", null));
    }

    @Test
    public void dontShowAgainGoesStraightToTheModelListAndAnEmptyChoiceAddsNothing() throws Exception {
        Utils.prefWrite(app(), "pref_dont_show_model_attention", true);
        MainActivity activity = startMain();
        RecyclerView list = activity.findViewById(R.id.content_main_recyclerview);
        View add = list.getChildAt(2).findViewById(R.id.add_model_button);

        add.performClick();
        // With the flag already set, no dialog appears and the tap goes straight to the selection
        // screen, which selectModelStarted confirms.
        assertNull(latestDialog());
        // An empty response and a cancel with no data must both leave the list at its three fixed
        // rows and the preference unset.
        shadowOf(activity).receiveResult(selectModelStarted(activity), MainActivity.RESULT_OK,
                new Intent().putExtra(SelectModelActivity.RESPONSE_KEY, ""));
        add.performClick();
        shadowOf(activity).receiveResult(selectModelStarted(activity), MainActivity.RESULT_CANCELED, null);
        idle(500);
        assertEquals(3, list.getChildCount());
        assertNull(Utils.prefRead(activity, "pref_default_models", null));
    }

    @Test
    public void longPressRemovesASavedModelOfSeveralThenTheLastButNotTheCurrentOne() throws Exception {
        Utils.prefWrite(app(), "pref_default_models", "ALP-L09,BLA-L29,EML-L29");
        MainActivity activity = startMain();
        RecyclerView list = activity.findViewById(R.id.content_main_recyclerview);

        // Children 3, 4 and 5 are the saved models, so child 4 is BLA-L29. A true return means the
        // long press was handled.
        assertTrue(list.getChildAt(4).performLongClick());
        // Two seconds let the removal finish before the rows are read.
        idle(2000);
        assertEquals(Arrays.asList("ALP-L09", "EML-L29"), savedRows(list));
        assertEquals("ALP-L09,EML-L29", Utils.prefRead(activity, "pref_default_models", null));

        // Row 0, the current model, refuses a long press: false means nothing consumed it.
        assertFalse(list.getChildAt(0).performLongClick());
        // After the first removal, child 4 is EML-L29 and then child 3 is ALP-L09, so two more
        // presses empty the saved part. The preference then becomes an empty string rather than
        // absent.
        list.getChildAt(4).performLongClick();
        idle(2000);
        list.getChildAt(3).performLongClick();
        idle(2000);
        assertEquals(new ArrayList<String>(), savedRows(list));
        assertEquals("", Utils.prefRead(activity, "pref_default_models", null));
    }

    @Test
    public void drawerShowsVersionAndOpensPhoneInfoPagesAndScreens() throws Exception {
        MainActivity activity = startMain();
        ShadowActivity shadow = shadowOf(activity);

        // The expected text is built from the same format string the app uses, so only the
        // inserted version is under test.
        assertEquals(String.format(activity.getString(R.string.version_nav_footer), "8.9"), // the manifest's versionName
                ((TextView) activity.findViewById(R.id.nav_view_footer_version)).getText().toString());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_header_linearlayout).performClick();
        assertEquals(PhoneInfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // pages and urls are parallel arrays: each page item must start a VIEW intent for the URL
        // at the same index.
        int[] pages = {R.id.activity_main_drawer_ad_free, R.id.activity_main_drawer_gp_page, R.id.activity_main_drawer_site};
        String[] urls = {"https://play.google.com/store/apps/details?id=com.zenveza.gmanrainy.huaweifirmwarefinder.donate&hl=en",
                "https://play.google.com/store/apps/developer?id=Example+Developer", "http://firmware-finder.example"};
        for (int i = 0; i < pages.length; i++) {
            select(activity, pages[i]);
            assertBrowser(activity, urls[i]);
        }
        // items and screens pair up the same way: each item must start the activity class at its
        // index.
        int[] items = {R.id.activity_main_drawer_instructions, R.id.activity_main_drawer_qaa, R.id.activity_main_drawer_settings};
        Class<?>[] screens = {InstructionActivity.class, QAAActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void socialDialogOpensItsFourLinks() throws Exception {
        MainActivity activity = startMain();
        select(activity, R.id.activity_main_drawer_mt_social);
        View dialog = latestDialog().getWindow().getDecorView();

        // Each link in the dialog must start one VIEW intent for the URL at its index in urls.
        int[] links = {R.id.alert_mt_social_vk, R.id.alert_mt_social_fb, R.id.alert_mt_social_yt, R.id.alert_mt_social_ig};
        String[] urls = {"https://vk.com/exampleteam", "https://www.facebook.com/exampleteam/",
                "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", "https://www.instagram.com/exampleteam"};
        for (int i = 0; i < links.length; i++) {
            dialog.findViewById(links[i]).performClick();
            assertBrowser(activity, urls[i]);
        }
    }

    @Test
    public void telegramMissingOffersTheStoreOrCopiesTheChatNameInstalledOpensTheChat() throws Exception {
        MainActivity activity = startMain();

        // No Telegram package is installed yet, so the item opens a dialog instead of starting
        // anything.
        select(activity, R.id.activity_main_drawer_telegram);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The store choice starts the store page, shows need_install_telegram as a toast and
        // closes the dialog.
        tapInDialog(activity.getString(R.string.open_gp));
        assertBrowser(activity, activity.getString(R.string.telegram_googleplay));
        assertEquals(activity.getString(R.string.need_install_telegram), ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());

        select(activity, R.id.activity_main_drawer_telegram);
        // The copy choice puts the chat name on the clipboard and starts no activity.
        tapInDialog(activity.getString(R.string.copy_telegram_chat));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("@example_chat", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the package is installed, the item opens the chat directly. latestDialog is still
        // the same object, so no new dialog appeared.
        install("org.telegram.messenger", null);
        Dialog offer = latestDialog();
        select(activity, R.id.activity_main_drawer_telegram);
        assertBrowser(activity, activity.getString(R.string.telegram_chat));
        assertSame(offer, latestDialog());
    }

    @Test
    public void backClosesTheDrawerThenNeedsTwoPressesWithinTwoSeconds() throws Exception {
        MainActivity activity = startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);

        // While the drawer is open, the first back only closes it. Drawing frames for a second
        // lets its slide finish, and no toast is shown.
        activity.onBackPressed();
        drawFrames(activity, 1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(0, ShadowToast.shownToastCount());

        activity.onBackPressed();
        // With the drawer closed, back shows press_again_to_exit instead of finishing.
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s, past the two-second window, makes the next press count as a first press
        // again: it shows a second toast and does not finish.
        idle(2100);
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // A press within the window after that toast finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updaterFrom81WarnsUntilDontShowAgainBelowOrAbsentNot() throws Exception {
        startMain();
        assertNull(latestDialog());
        install("com.huawei.android.hwouc", "8.0.1.300");
        startMain();
        assertNull(latestDialog());

        install("com.huawei.android.hwouc", "8.1.0.300");
        MainActivity activity = startMain();

        Dialog warning = latestDialog();
        assertTrue(warning.isShowing());
        assertNotNull(findByText(warning.getWindow().getDecorView(), activity.getString(R.string.unsupported_message)));
        tapInDialog(activity.getString(R.string.dont_show_again));
        tapInDialog(activity.getString(R.string.ok));
        assertFalse(warning.isShowing());
        assertTrue(Utils.prefReadBoolean(activity, "pref_dont_show_unsupport_attention", false));

        // With the flag stored, the next start shows no new dialog, so latestDialog is still the
        // old warning.
        startMain();
        assertSame(warning, latestDialog());
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a package with the shadow package manager so the activity's lookups find it.
     * versionName may be null, as in the Telegram test.
     */
    private static void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Starts the launcher activity and waits until its list of models is shown. */
    private static MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.content_main_recyclerview);
        // More than two children means the three fixed rows are present. Equality with
        // getItemCount means every adapter item has been laid out.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 2
                && list.getChildCount() == list.getAdapter().getItemCount());
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass while the screen is drawn frame by frame, as the display does; drawing runs the drawer's slide. */
    private static void drawFrames(MainActivity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps of 16 ms, one frame each, run until the total reaches millis: 1000 gives 63 steps,
        // from t = 0 to t = 992.
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            screen.draw(canvas);
        }
    }

    /** The texts of the saved models' rows, below the add button. */
    private static List<String> savedRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Starts at 3 because indices 0 to 2 hold the current model, the separator and the add
        // button.
        for (int i = 3; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        return rows;
    }

    private static Intent selectModelStarted(MainActivity activity) {
        // Confirms that the tap started SelectModelActivity with its request code, and returns
        // that intent so receiveResult can answer it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectModelActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(SelectModelActivity.REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    /** Picks a drawer item as a tap on it does. */
    private static void select(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Only a visible item can be tapped by a user. After the action runs, idling lets posted
        // work such as a dialog appear.
        assertTrue(nav.getMenu().findItem(itemId).isVisible());
        nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertBrowser(MainActivity activity, String url) {
        // Takes the next started intent in order, so consecutive calls check consecutive launches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
