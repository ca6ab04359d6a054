/*
 * Shows the models list held in UserData in a plain ListView and returns the tapped entry to the
 * caller. If the list is empty on creation, a worker thread loads it and then fills the view on
 * the UI thread; otherwise the cached list appears at once. Leaving without a tap returns the
 * default result with no extra.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.enums.UserData;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;

/**
 * Lists the server's models. The chosen one goes back, trimmed, as RESULT_OK under RESPONSE_KEY.
 */
public class SelectModelActivity extends AppCompatActivity {
    /**
     * Callers pass this code when starting the activity for a result; this class does not read it.
     */
    public static final int REQUEST_CODE = 100;
    public static final String RESPONSE_KEY = "selected_model";

    private ListView select_model_listview = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_model);
        setTitle(R.string.select_model_title);

        select_model_listview = findViewById(R.id.select_model_listview);
        select_model_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Trimmed, so an entry " ABC " comes back as "ABC".
                String model = parent.getItemAtPosition(position).toString().trim();
                setResult(RESULT_OK, new Intent().putExtra(RESPONSE_KEY, model));
                finish();
            }
        });

        // An empty list also follows a failed earlier load, so this doubles as a retry; if the
        // retry fails too, the list view simply has no rows.
        if (UserData.getModelsList().isEmpty()) {
            // not loaded yet (or the load at start failed): load it off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // loadModelsList replaces the list rather than filling the old one, so
                    // fillListView must run after it and read the list again.
                    UserData.loadModelsList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillListView();
                        }
                    });
                }
            }).start();
        } else {
            fillListView();
        }
    }

    private void fillListView() {
        // The adapter wraps the list that getModelsList returns at this moment; a later reload is
        // not reflected until this runs again.
        select_model_listview.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, UserData.getModelsList()));
    }

    private Activity getActivity() {
        return this;
    }
}
