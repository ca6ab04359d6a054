/*
 * Shows the firmware list for one device model. The model string comes from the launching intent,
 * and the screen is a vertical RecyclerView whose adapter wraps the firmwareEnumList field.
 * fillRecyclerView then starts a worker thread that builds a Firmwares object for the model and
 * asks it to load its list. On success, that thread posts the chosen entries to the UI thread,
 * which appends them to the shared list and notifies the adapter. On failure it posts an alert
 * instead. initRecyclerView must run before fillRecyclerView, because the posted code uses
 * firmwaresAdapter.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenveza.gmanrainy.huaweifirmwarefinder.CustomAlertDialog;
import com.zenveza.gmanrainy.huaweifirmwarefinder.Firmwares;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.adapter.FirmwaresAdapter;
import com.zenveza.gmanrainy.huaweifirmwarefinder.enums.FirmwareEnum;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.AdMobHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the firmware list for the model passed in EXTRA_MODEL. Loading runs on its own thread, and
 * every failure ends in an alert that closes the activity (none once it is closing).
 */
public class FirmwareViewActivity extends AppCompatActivity {


    private static final  String TAG = "FirmwareViewActivity";

    /**
     * Intent extra key read in onCreate. If the extra is absent, intentModel stays null and
     * fillRecyclerView starts nothing, so the screen stays empty with no alert.
     */
    public static final String EXTRA_MODEL = "extra_model_firmware_view";

    //UI
    private RecyclerView            firmware_view_recyclerview;

    private RecyclerView.Adapter    firmwaresAdapter;

    /**
     * Shared with the adapter. It is only ever modified inside runOnUiThread, so the adapter never
     * sees it change off the UI thread.
     */
    private List<FirmwareEnum>      firmwareEnumList = new ArrayList<>();

    private String                  intentModel;

    /**
     * Assigned and read only on the worker thread started in fillRecyclerView.
     */
    private Firmwares               firmwares;



    private void initViews()
    {
        firmware_view_recyclerview = findViewById(R.id.firmware_view_recyclerview);
    }

    private void initRecyclerView()
    {
        firmware_view_recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter holds this same list object, which the loader appends to later, so
        // the list must be added to rather than replaced. The second argument picks the simple
        // list layout from preferences and defaults to false.
        firmwaresAdapter = new FirmwaresAdapter(firmwareEnumList, Utils.prefReadBoolean(getContext(), "pref_use_simple_firmware_list", false));
        firmware_view_recyclerview.setAdapter(firmwaresAdapter);
    }

    private void fillRecyclerView()
    {
        // Guards the whole load: a missing model means no thread, no list and no dialog.
        if (intentModel != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    firmwares = new Firmwares(intentModel);

                    // The flags and counts checked below are read after this call returns on the
                    // same worker thread.
                    firmwares.loadFirmwareList();


                    // A null entry goes in first, so any firmware items start at index 1. The
                    // entries are gathered here and handed to the adapter's list on the UI thread.
                    final List<FirmwareEnum> loadedList = new ArrayList<>();
                    loadedList.add(null);
                    // Three outcomes. A loading error gives the connection alert. A list that is
                    // not loaded or has zero entries gives the "no firmwares" alert. Anything else
                    // fills the list.
                    if(firmwares.isFirmwaresListLoadingError() == false)
                    {
                        if (firmwares.isFirmwaresListLoaded() && firmwares.getFirmwaresCount() > 0)
                        {
                            // With the full OTA preference on, only the full OTA entries are
                            // shown, unless there are none. For example, a full OTA count of 0
                            // falls back to the complete list rather than showing only the null
                            // header.
                            if(Utils.prefReadBoolean(getContext(), "pref_show_fullota", false) == true)
                            {
                                if(firmwares.getFullOTACount() == 0)
                                    loadedList.addAll(firmwares.getFirmwaresList());
                                else
                                    loadedList.addAll(firmwares.getFullOTAFirmwareList());
                            }
                            else
                            {
                                loadedList.addAll(firmwares.getFirmwaresList());
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    firmwareEnumList.addAll(loadedList);
                                    // The list was empty before this append, so the inserted range
                                    // starts at position 0. For example, 3 firmware entries plus
                                    // the null header give size 4, covering positions 0 to 3.
                                    firmwaresAdapter.notifyItemRangeInserted(0, loadedList.size());
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) // the user left the screen: no window to show it in
                                        return;
                                    // Both the OK button and any other dismissal call finish, so
                                    // every way out of the dialog closes the activity.
                                    new CustomAlertDialog(getContext(), getString(R.string.alert), getString(R.string.we_dont_have_firmwares)).addButton(getString(R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            getActivity().finish();
                                        }
                                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            getActivity().finish();
                                        }
                                    }).show();
                                }
                            });

                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same guard as in the empty-list branch: no dialog once the
                                // activity is finishing.
                                if (isFinishing())
                                    return;
                                new CustomAlertDialog(getContext(), getString(R.string.alert), getString(R.string.cant_have_connect)).addButton(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getActivity().finish();
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        getActivity().finish();
                                    }
                                }).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_view);

        intentModel = getIntent().getStringExtra(EXTRA_MODEL);

        initViews();

        initRecyclerView();

        fillRecyclerView();

        AdMobHelper.show();
    }

    /**
     * Lets the anonymous listeners reach the activity without writing FirmwareViewActivity.this.
     */
    private Activity getActivity() {
        return this;
    }

    private Context getContext()
    {
        return this;
    }
}
