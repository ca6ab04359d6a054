/*
 * Opens QAAActivity with the intent that MainActivity's drawer starts for a chosen language, waits
 * until the questions have been loaded from the server StubServer runs, and checks which
 * language's text appears. The layout's children alternate question and answer, so four children
 * mean two questions. Tapping a question toggles its answer between GONE and VISIBLE, and frames()
 * lets the animation run before each check.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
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

import java.time.Duration;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The questions and answers of the chosen language, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the host JDK's TLS reaches the https stand-in
public class QAAActivityTest {

    /**
     * Starts the local server once for the class, before any activity asks it for data.
     */
    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    @Test
    public void showsQuestionsOfTheChosenLanguageAndTogglesAnswers() throws Exception {
        // "1" is the index of Russian in the settings' language list.
        QAAActivity activity = openFromDrawer("1"); // Russian
        final LinearLayout list = activity.findViewById(R.id.activity_qaa_linearlayout);
        // The questions are added after a network load, so the main looper is run until both
        // question and answer pairs are there.
        waitUntil(() -> list.getChildCount() == 4);

        assertEquals("Что такое прошивка FullOTA?", text(list.getChildAt(0)));
        assertEquals("Что такое прошивка OTA?", text(list.getChildAt(2)));
        // Child 1 is the answer of the first question; it must stay hidden until that question is
        // tapped.
        View answer = list.getChildAt(1);
        assertEquals(View.GONE, answer.getVisibility());
        list.getChildAt(0).performClick();
        // Without these frames the visibility would be read before the expand animation has run.
        frames(activity);
        assertEquals(View.VISIBLE, answer.getVisibility());
        // Only the tapped question's answer opens; the second answer, at index 3, stays hidden.
        assertEquals(View.GONE, list.getChildAt(3).getVisibility());
        list.getChildAt(0).performClick();
        frames(activity);
        assertEquals(View.GONE, answer.getVisibility());
    }

    @Test
    public void languageWithoutQuestionsShowsEnglish() throws Exception {
        // "2" is French, whose questions fall back to the English ones.
        final LinearLayout list = openFromDrawer("2").findViewById(R.id.activity_qaa_linearlayout); // French
        waitUntil(() -> list.getChildCount() == 4);
        assertEquals("What is a FullOTA firmware?", text(list.getChildAt(0)));
        assertEquals("What is an OTA firmware?", text(list.getChildAt(2)));
    }

    /** Chooses the language (its index in the settings), starts the launcher activity and opens Q&A from its drawer. */
    private static QAAActivity openFromDrawer(String language) throws Exception {
        // The activity is built from the intent the drawer really started, so it gets the extras
        // the app sends.
        return Robolectric.buildActivity(QAAActivity.class, AppTestSupport.openFromMainDrawer(language, R.id.activity_main_drawer_qaa)).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Lets the expand / collapse animation run while the screen is drawn frame by frame. */
    private static void frames(QAAActivity activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms give about 960 ms of looper time, each step followed by a draw so
        // drawing-driven animation advances too.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }
}
