/*
 * Shows the settings screen, keeps each switch, spinner and button in step with stored
 * preferences, and writes every change back through FFUtils as strings such as "true", "false" or
 * a number. onCreate finds the views and attaches all listeners, and onStart then sets each
 * control from the stored values. Because the listeners are already attached by then, each state
 * change made in onStart runs its listener again. Some settings lock others: turning on SD-card
 * storage disables folder deletion and threaded download, and threaded download needs a package
 * name containing "donate". The proxy option depends on an add-on checked through ProxyAddon. Long
 * presses open explanatory dialogs, and picking an SD-card folder goes through the document-tree
 * picker and onActivityResult.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Name of a file in the app's files directory. If this file is missing when SD-card storage is
     * turned on, the folder picker is launched.
     */
    private final String URI_STRING_NAME = "uriSring";

    //переменные интерфейса
    public Switch view_notifications_checkbox;
    public Switch view_ota_update_checkbox;
    public Switch search_basod_on_locale_switch;
    public Switch view_last_month_firmware_checkbox;
    public Switch use_threaded_download_switch;
    public Switch use_sd_card_checkbox;
    public Switch sound_notification_switch;
    public Switch settings_view_use_proxy_switch;

    public Button delete_hwff_folder_button;
    public Button change_threads_button;

    public Spinner thread_count_spinner;
    public Spinner select_language_spinner;

    public FFUtils utils;
    ProxyAddon proxyAddon = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so wrapping the context here with the locale
        // LocaleHelper picks makes later getString calls and layout inflation use that locale.
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The listeners below all write through utils, so it must exist before any of them can
        // fire.
        utils = new FFUtils();

        // onCreate builds this once. The proxy switch listener and onStart both use it.
        proxyAddon = new ProxyAddon(getContext(), "com.zenveza.gmanrainy.huaweifirmwarefinderproxy");

        use_sd_card_checkbox = findViewById(R.id.settings_use_sd_card_checkbox);
        delete_hwff_folder_button = findViewById(R.id.settings_delete_hwff_folder_button);
        view_last_month_firmware_checkbox = findViewById(R.id.settings_view_last_month_firmware_checkbox);
        use_threaded_download_switch = findViewById(R.id.settings_use_threaded_download_switch);
        view_ota_update_checkbox = findViewById(R.id.settings_view_ota_update_checkbox);
        view_notifications_checkbox = findViewById(R.id.settings_view_notifications_checkbox);

        select_language_spinner = findViewById(R.id.settings_select_language_spinner);
        search_basod_on_locale_switch = findViewById(R.id.settings_view_search_basod_on_locale_switch);
        change_threads_button = findViewById(R.id.settings_change_threads_button);
        sound_notification_switch = findViewById(R.id.settings_view_sound_notification);
        settings_view_use_proxy_switch = findViewById(R.id.settings_view_use_proxy_method);

        // An exception at any point stops wiring for the rest of the block, and every listener
        // after that point stays unset. The catch only logs it.
        try {

            //обработчикики нажатий для Switch и Button
            use_sd_card_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The picker opens only when turning the switch on and no saved URI file
                    // exists. The preference below is written right away, whatever the picker
                    // later returns.
                    if (b)
                        if (!new File(getThis().getFilesDir().getAbsolutePath() + "/" + URI_STRING_NAME).exists())
                            getUriForSDCard();
                    utils.prefWrite(getThis(), SettingsEnum.PREF_USE_SD_CARD, String.valueOf(b));
                    // While SD-card storage is on, folder deletion, thread settings and threaded
                    // download are all disabled. Turning it off enables them again.
                    delete_hwff_folder_button.setEnabled(!b);
                    change_threads_button.setEnabled(!b);

                    use_threaded_download_switch.setEnabled(!b);
                    // Unchecking here runs the threaded-download switch's own listener, which
                    // updates that preference as well.
                    if (use_threaded_download_switch.isChecked() && b)
                        use_threaded_download_switch.setChecked(false);
                }
            });
            view_last_month_firmware_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    utils.prefWrite(getThis(), SettingsEnum.PREF_VIEW_LAST_FIRMWARE, String.valueOf(b));
                }
            });

            use_threaded_download_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The switch can only be changed in a package whose name contains "donate".
                    // Otherwise it is set back off and the donate link opens in an ACTION_VIEW
                    // activity.
                    if (getPackageName().contains("donate")) {
                        utils.prefWrite(getThis(), SettingsEnum.PREF_USE_THREADED_DOWNLOAD, String.valueOf(b));
                        // If the stored thread count reads "false", the thread dialog opens so a
                        // count can be chosen. This happens on either toggle direction.
                        if (utils.prefRead(getThis(), SettingsEnum.PREF_THREADS_COUNT).equals("false")) {
                            alert_change_threads_count();
                        }
                    } else {
                        use_threaded_download_switch.setChecked(false);
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.firmware_finder_donate_link))));
                    }
                }
            });
            view_ota_update_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    utils.prefWrite(getThis(), SettingsEnum.PREF_VIEW_OTA_UPDATES, String.valueOf(b));
                }
            });
            view_notifications_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    utils.prefWrite(getThis(), SettingsEnum.PREF_VIEW_NOTIFICATIONS, String.valueOf(b));
                }
            });
            search_basod_on_locale_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    utils.prefWrite(getThis(), SettingsEnum.PREF_SEARCH_BASED_ON_LOCALE, String.valueOf(b));
                }
            });

            String lang = utils.prefRead(getThis(), SettingsEnum.PREF_LANGUAGE);

            // The saved value is the spinner position written by the listener below, so "2"
            // selects the third entry. A non-numeric value makes parseInt throw, and every
            // listener after this point is then skipped.
            if (!lang.equals("false")) {
                select_language_spinner.setSelection(Integer.parseInt(lang));
            }

            select_language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    System.out.println(i);
                    // Stores the position index, not the language name.
                    utils.prefWrite(getThis(), SettingsEnum.PREF_LANGUAGE, String.valueOf(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            sound_notification_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    utils.prefWrite(getThis(), SettingsEnum.PREF_SOUND_NOTIFICATION, String.valueOf(b));
                }
            });

            settings_view_use_proxy_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Turning the switch on is saved only if the add-on is installed. Otherwise
                    // the download dialog appears and nothing is written, so the stored value
                    // stays as it was even though the switch shows on. Turning it off is always
                    // saved.
                    if(b) {
                        if(proxyAddon.checkAddonExist())
                            utils.prefWrite(getThis(), SettingsEnum.PREF_USE_PROXY_FOR_INSTALL, String.valueOf(b));
                        else
                            alert_view_download_dialog(proxyAddon);
                    }else{
                        utils.prefWrite(getThis(), SettingsEnum.PREF_USE_PROXY_FOR_INSTALL, String.valueOf(b));
                    }
                }
            });


            // Each long-press handler shows an explanation dialog and returns true, which marks
            // the long press as handled.
            delete_hwff_folder_button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    alert_view_info(getString(R.string.clear_hwff_folder),
                            getString(R.string.info_delete_folder_located_on) + " " + utils.getExternalPath() + "/HWFF");
                    return true;
                }
            });

            select_language_spinner.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    alert_view_info(getString(R.string.change_interface_language),
                            getString(R.string.info_language_changes));
                    return true;
                }
            });

            view_last_month_firmware_checkbox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    alert_view_info(getString(R.string.view_last_month_firmware),
                            getString(R.string.info_view_firmwares));
                    return true;
                }
            });
            search_basod_on_locale_switch.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    alert_view_info(getString(R.string.search_based_on_locale),
                            getString(R.string.info_search_based_on_locale));
                    return true;
                }
            });
            view_ota_update_checkbox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    alert_view_info(getString(R.string.view_ota_updates),
                            getString(R.string.info_view_ota_updates));
                    return true;
                }
            });
            view_notifications_checkbox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    alert_view_info(getString(R.string.view_notifications),
                            getString(R.string.info_view_notification));
                    return true;
                }
            });
            change_threads_button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    alert_view_info(getString(R.string.threaded_download),
                            getString(R.string.info_threaded_download));
                    return true;
                }
            });
            sound_notification_switch.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    alert_view_info(getString(R.string.sound_notification),
                            getString(R.string.info_sound_notification));
                    return true;
                }
            });
            settings_view_use_proxy_switch.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    alert_view_info(getString(R.string.use_proxy_for_install),
                            getString(R.string.proxy_alert, Utils.prefRead(getThis(), "pref_inapp_port", "8080")));
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("settings activity", e.getMessage());
        }
    }
    /**
     * The positive button starts ffAddons.downloadAddon(). The negative button does nothing beyond
     * closing the dialog.
     */
    public void alert_view_download_dialog(final ProxyAddon ffAddons) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setTitle(ffAddons.getAddonNameFromServer())
                .setMessage(R.string.download_addon_info)
                .setPositiveButton(R.string.download_addon_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ffAddons.downloadAddon();
                    }
                })
                .setNegativeButton(R.string.download_later_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }
    /**
     * Used from onStart when the proxy option is stored as on and the add-on reports an update.
     * The buttons behave like those in alert_view_download_dialog.
     */
    public void alert_view_update_dialog(final ProxyAddon ffAddons) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(ffAddons.getAddonNameFromServer())
                .setMessage(R.string.need_update_addon)
                .setPositiveButton(R.string.download_addon_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ffAddons.downloadAddon();
                    }
                })
                .setNegativeButton(R.string.download_later_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getDelegate().onStart();
        /* установка значения всех switch'ей и доступности кнопки удаления папки */
        try {
            // setChecked runs the listener only when the state actually changes. Such a change
            // here writes the same value back, and for the SD-card switch it can also launch the
            // folder picker if no URI file exists.
            if (utils.prefRead(getThis(), SettingsEnum.PREF_USE_SD_CARD).equals("true")) {
                use_sd_card_checkbox.setChecked(true);
                delete_hwff_folder_button.setEnabled(false);
            } else {
                use_sd_card_checkbox.setChecked(false);
                delete_hwff_folder_button.setEnabled(true);
            }

            // The first three settings count as on only when they read exactly "true". The later
            // ones count as on unless they read exactly "false". So an unset or unexpected value
            // leaves the first group off and the second group on.
            if (utils.prefRead(getThis(), SettingsEnum.PREF_VIEW_LAST_FIRMWARE).equals("true"))
                view_last_month_firmware_checkbox.setChecked(true);
            else
                view_last_month_firmware_checkbox.setChecked(false);

            if (utils.prefRead(getThis(), SettingsEnum.PREF_USE_THREADED_DOWNLOAD).equals("true"))
                use_threaded_download_switch.setChecked(true);
            else
                use_threaded_download_switch.setChecked(false);

            if (utils.prefRead(getThis(), SettingsEnum.PREF_VIEW_NOTIFICATIONS).equals("false"))
                view_notifications_checkbox.setChecked(false);
            else
                view_notifications_checkbox.setChecked(true);

            if (utils.prefRead(getThis(), SettingsEnum.PREF_VIEW_OTA_UPDATES).equals("false"))
                view_ota_update_checkbox.setChecked(false);
            else
                view_ota_update_checkbox.setChecked(true);

            if (utils.prefRead(getThis(), SettingsEnum.PREF_SEARCH_BASED_ON_LOCALE).equals("false"))
                search_basod_on_locale_switch.setChecked(false);
            else
                search_basod_on_locale_switch.setChecked(true);

            if (utils.prefRead(getThis(), SettingsEnum.PREF_SOUND_NOTIFICATION).equals("false"))
                sound_notification_switch.setChecked(false);
            else
                sound_notification_switch.setChecked(true);

            if (utils.prefRead(getThis(), SettingsEnum.PREF_USE_PROXY_FOR_INSTALL).equals("false"))
                settings_view_use_proxy_switch.setChecked(false);
            else{
                settings_view_use_proxy_switch.setChecked(true);
                // The update check runs on every start while the proxy option is stored as on.
                if(proxyAddon.checkUpdateExist())
                    alert_view_update_dialog(proxyAddon);
            }


        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }
    }


    /**
     * Returns the activity itself, used where a Context is needed, such as the ProxyAddon
     * constructor.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Inside anonymous listeners "this" refers to the listener, so the listeners use this method
     * to reach the activity.
     */
    public Activity getThis() {
        return this;
    }
    public void getUriForSDCard() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // 42 is the only request code started in this class. onActivityResult checks only the
        // result code.
        startActivityForResult(i, 42);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        String TAG = "onActivityResult";
        // A cancelled or failed pick writes nothing, but the SD-card preference set by the switch
        // stays on.
        if (resultCode == RESULT_OK) {
            try {
                // Get Uri from Storage Access Framework.
                Uri treeUri = resultData.getData();
                // Taking a persistable read permission keeps access to the chosen tree across
                // restarts. Without it, the stored URI string could no longer be opened later.
                getThis().grantUriPermission(getThis().getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                getThis().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                System.out.println(treeUri.toString());

                // записываем Uri в файл
                utils.writeUriStringToFilesDir(getThis(), treeUri.toString());


            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }
    public void delete_hwff_folder_button_OnClick(View v) {
        // Deletion runs on a new thread so the UI thread is not blocked. Nothing is deleted while
        // SD-card storage is checked.
        new Thread(new Runnable() {
            @Override
            public void run() {
            if (!use_sd_card_checkbox.isChecked()) {
                    // deleteFiles reports success as a boolean, which decides which toast message
                    // is shown.
                    if (FFUtils.deleteFiles(utils.getExternalPath() + "/HWFF")) {
                        utils.viewToast(getThis(), getString(R.string.delete_folder_complete));
                    } else {
                        utils.viewToast(getThis(), getString(R.string.delete_folder_error));
                    }
                }
            }
        }).start();
    }
    /**
     * Opens the same thread-count dialog that the threaded-download switch opens when no count is
     * stored.
     */
    public void change_threads_OnClick(View v) {
        alert_change_threads_count();


    }
    /**
     * Shows a seek bar whose progress is one less than the thread count. A stored "8" sets
     * progress 7, and the label shows 8.
     */
    public void alert_change_threads_count() {
        View alertView = LayoutInflater.from(this).inflate(R.layout.alert_select_threads, null);


        android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setView(alertView);
        final SeekBar threads_counter_seekbar = alertView.findViewById(R.id.alert_select_threads_seekbar);
        final TextView threads_counter_textview = alertView.findViewById(R.id.alert_select_threads_count_textview);

        // With no stored count ("false"), the bar starts at progress 64.
        if (!utils.prefRead(getThis(), SettingsEnum.PREF_THREADS_COUNT).equals("false")) {
            threads_counter_seekbar.setProgress(Integer.parseInt(utils.prefRead(getThis(), SettingsEnum.PREF_THREADS_COUNT)) - 1);
            threads_counter_textview.setText(threads_counter_seekbar.getProgress() + 1 + "");
        } else {
            threads_counter_seekbar.setProgress(64);
            threads_counter_textview.setText("64");
        }

        threads_counter_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Shows the count as progress + 1, so progress 0 shows 1.
                threads_counter_textview.setText(seekBar.getProgress() + 1 + "");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        alertDialogBuilder
                .setTitle(R.string.select_threads)
                .setMessage("")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Stores progress + 1 as a decimal string. This is the value read back at
                        // the top of this method.
                        utils.prefWrite(getThis(), SettingsEnum.PREF_THREADS_COUNT, threads_counter_seekbar.getProgress() + 1 + "");
                        threads_counter_textview.setText(threads_counter_seekbar.getProgress() + 1 + "");


                    }
                })
                .show();
    }
    /**
     * Shared by all long-press handlers. The single button only closes the dialog.
     */
    public void alert_view_info(final String title, final String message) {
        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);

        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }


}
