/*
 * Empties the UserData models list so SelectModelActivity has to fetch the models from the server
 * itself, waits until the list shows rows, and checks the six names in the server's order. Tapping
 * a row must finish the activity with RESULT_OK and the chosen model under RESPONSE_KEY.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Activity;
import android.widget.ListView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.enums.UserData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The model list: the server's models, and the chosen one handed back. */
@RunWith(RobolectricTestRunner.class)
public class SelectModelActivityTest {

    @BeforeClass
    public static void servers() {
        // The models come from the server StubServer runs, started once for the class.
        stubs.StubServer.ensureStarted();
    }

    @Test
    public void listsTheServersModelsAndHandsTheChosenOneBack() throws Exception {
        // as when the load at the app's start failed: the screen loads the list itself
        ReflectionHelpers.setStaticField(UserData.class, "modelsList", new ArrayList<String>());
        // Built only after the list was emptied, so the screen sees no loaded models.
        SelectModelActivity activity = Robolectric.buildActivity(SelectModelActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.select_model_listview);
        // Waits for rows to be laid out as well as for the adapter, because the tap below needs
        // the view of row 3.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add(list.getAdapter().getItem(i).toString());
        // Shown in the same order as the server's list.
        assertEquals(Arrays.asList("ALP-L09", "ALP-L29", "BLA-L09", "BLA-L29", "EML-L09", "EML-L29"), shown);

        // Position 3 of the list above is "BLA-L29".
        list.performItemClick(list.getChildAt(3), 3, 3);
        // The activity must close itself after a choice and hand the model back through its
        // result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("BLA-L29", shadowOf(activity).getResultIntent().getStringExtra(SelectModelActivity.RESPONSE_KEY));
    }
}
