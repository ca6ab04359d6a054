/*
 * Drives the instructions screen, opened from the main screen's drawer, with Robolectric. After
 * choosing a language index it waits until both guide lists fill, then checks the video guide
 * titles, the transparent corner of a preview bitmap, the browser intent a preview tap sends, and
 * the expand and collapse of a text guide's body. openFromDrawer builds the activity from the
 * intent AppTestSupport returns, preview and text read child views, and frames advances the main
 * looper while drawing the decor view so the animation progresses. Native graphics mode gives real
 * pixel data for the alpha checks.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The video guides and the text guides of the chosen language, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the preview's rounded corners
@ConscryptMode(ConscryptMode.Mode.OFF) // the host JDK's TLS reaches the https stand-in
public class InstructionActivityTest {

    /**
     * Runs once before the class's tests, so the server that the screen's requests reach is up
     * before any activity starts.
     */
    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    @Test
    public void showsVideoGuidesAndTextGuidesOfTheChosenLanguage() throws Exception {
        InstructionActivity activity = openFromDrawer("1"); // Russian
        final LinearLayout videos = activity.findViewById(R.id.activity_instruction_video_guides_linearlayout);
        final LinearLayout texts = activity.findViewById(R.id.activity_instruction_text_guides_linearlayout);
        // Texts and images load asynchronously, so this waits for both lists and for each preview
        // to hold a BitmapDrawable. Checking earlier would see empty containers or placeholder
        // drawables.
        waitUntil(() -> texts.getChildCount() == 4 && videos.getChildCount() == 2
                && preview(videos, 0) instanceof BitmapDrawable && preview(videos, 1) instanceof BitmapDrawable);

        assertEquals("Installing a full firmware", text(videos.getChildAt(0).findViewById(R.id.video_guide_title_textview)));
        assertEquals("Updating through the proxy", text(videos.getChildAt(1).findViewById(R.id.video_guide_title_textview)));
        Bitmap image = ((BitmapDrawable) preview(videos, 0)).getBitmap(); // 64 x 36, opaque
        // Shifting the ARGB pixel right by 24 keeps only its alpha. Pixel (0,0) lies in the
        // cut-off corner, so it is fully transparent, while the centre (32,18) of the 64 by 36
        // image keeps alpha 255.
        assertEquals(0, image.getPixel(0, 0) >>> 24); // rounded corner
        assertEquals(0xff, image.getPixel(32, 18) >>> 24);
        videos.getChildAt(1).findViewById(R.id.video_guide_preview_imageview).performClick();
        // Robolectric launches nothing on the click; the shadow records the started intent so its
        // action and data can be checked.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.youtube.com/watch?v=EXAMPLE_GUIDE_2", link.getDataString());

        assertEquals("Скачать прошивку", text(texts.getChildAt(0)));
        assertEquals("Проверить доступ", text(texts.getChildAt(2)));
        // The title at index 2 toggles the body at index 3, which starts hidden.
        View body = texts.getChildAt(3);
        assertEquals(View.GONE, body.getVisibility());
        // The visibility changes only as the animation runs, so each click is followed by frames
        // before the check. A second click on the same title collapses the body back to GONE.
        texts.getChildAt(2).performClick();
        frames(activity);
        assertEquals(View.VISIBLE, body.getVisibility());
        texts.getChildAt(2).performClick();
        frames(activity);
        assertEquals(View.GONE, body.getVisibility());
    }

    @Test
    public void languageWithoutGuidesShowsEnglish() throws Exception {
        // Index 2 chooses a language that has no guides of its own, so the English titles are
        // expected instead.
        final LinearLayout texts = openFromDrawer("2") // French
                .findViewById(R.id.activity_instruction_text_guides_linearlayout);
        waitUntil(() -> texts.getChildCount() == 4);
        assertEquals("Download a firmware", text(texts.getChildAt(0)));
        assertEquals("Check the access", text(texts.getChildAt(2)));
    }

    /** Chooses the language (its index in the settings), starts the launcher activity and opens Instructions from its drawer. */
    private static InstructionActivity openFromDrawer(String language) throws Exception {
        // setup runs create, start and resume, so the returned activity has its layout inflated
        // and its loading already begun.
        return Robolectric.buildActivity(InstructionActivity.class, AppTestSupport.openFromMainDrawer(language, R.id.activity_main_drawer_instructions)).setup().get();
    }

    private static Drawable preview(LinearLayout videos, int index) {
        return ((ImageView) videos.getChildAt(index).findViewById(R.id.video_guide_preview_imageview)).getDrawable();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Lets the expand / collapse animation run while the screen is drawn frame by frame. */
    private static void frames(InstructionActivity activity) {
        View screen = activity.getWindow().getDecorView();
        // The canvas matches the decor view's size in ARGB_8888, so draw has a full-size target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms advance about 960 ms of main-looper time, with one draw after each
        // step, as a display would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }
}
