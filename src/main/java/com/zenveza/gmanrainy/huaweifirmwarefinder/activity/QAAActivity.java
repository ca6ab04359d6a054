/*
 * Downloads one JSON document on a worker thread and picks the question list for the saved
 * language code, using "en" when the preference is unset or that language has no array. It builds
 * a question view and an answer view for each entry. Each pair is posted to the container, so the
 * UI thread attaches the pairs in list order. A tap on a question toggles its answer through
 * Utils.expand and Utils.collapse. Failures are only logged: a failed download leaves the screen
 * empty, and a bad entry skips just that entry.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.AdMobHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Questions and answers from downloaded JSON, shown like the text guides of the instructions: a
 * tap on a question expands or collapses its answer. Fetching and parsing run on a background
 * thread, and views are attached only through post onto the UI thread.
 */
public class QAAActivity extends AppCompatActivity {

    /**
     * Assigned in initialize() before the worker thread starts, so loadQAA finds it set.
     */
    private LinearLayout activity_qaa_linearlayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qaa);

        setTitle(R.string.qaa_title);

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources such as the title then resolve in the locale LocaleHelper picks for this
        // context.
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }

    private void initialize() {
        this.activity_qaa_linearlayout = findViewById(R.id.activity_qaa_linearlayout);

        // loadQAA does network access, which must not run on the UI thread; the ad call below does
        // not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadQAA();
            }
        }).start();

        AdMobHelper.show();
    }

    private void loadQAA() {
        try {
            String lang = Utils.prefRead(getContext(), "language_symb");
            // A missing preference reads as the string "false", so an unset language means English
            // here.
            if (lang == null || lang.equals("false"))
                lang = "en";

            String qaa = NetworkHelper.getContentFromUrl("https://firmware-finder.example/projects/hwff/android_json/qaa_lang.json");

            if (qaa == null)
                return;

            // Expected shape: an object "language" mapping language codes to arrays of
            // {"question", "answer"}; a missing "language" throws to the outer catch, and nothing
            // is shown.
            JSONObject languages = new JSONObject(qaa).getJSONObject("language");
            JSONArray qaa_list;

            // English is used when the chosen language has no entry.
            try {
                // For example, lang "de" with no "de" key throws here, and the "en" array is used
                // instead; if "en" is missing as well, the outer catch ends the load.
                qaa_list = languages.getJSONArray(lang);
            } catch (Exception ex) {
                qaa_list = languages.getJSONArray("en");
                Log.e("loadQAA", ex.getMessage());
            }

            // Views are inflated on this worker thread but attached to the window only inside the
            // posted runnable.
            final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            for (int i = 0; i < qaa_list.length(); i++) {
                // The per-entry try means an entry without "question" or "answer" is logged and
                // skipped while later entries still appear.
                try {
                    JSONObject temp = qaa_list.getJSONObject(i);

                    // Inflated without a parent, so the container's default layout params apply
                    // once addView attaches it.
                    final TextView tempQuestion = (TextView) layoutInflater.inflate(R.layout.guide_qaa_name, null);
                    tempQuestion.setText(temp.getString("question"));

                    final TextView tempAnswer = (TextView) layoutInflater.inflate(R.layout.guide_qaa_text, null);
                    tempAnswer.setText(temp.getString("answer"));

                    // The question and its answer are added in the same runnable, so each answer
                    // always sits directly under its question.
                    activity_qaa_linearlayout.post(new Runnable() {
                        @Override
                        public void run() {
                            activity_qaa_linearlayout.addView(tempQuestion);
                            activity_qaa_linearlayout.addView(tempAnswer);
                        }
                    });

                    tempQuestion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // GONE counts as collapsed; any other visibility is treated as
                            // expanded and gets collapsed.
                            if (tempAnswer.getVisibility() == View.GONE)
                                Utils.expand(tempAnswer);
                            else
                                Utils.collapse(tempAnswer);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("loadQAA", ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.e("loadQAA", ex.getMessage());
        }
    }

    /**
     * Both helpers return the activity itself, for calls that need an Activity or a Context.
     */
    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }
}
