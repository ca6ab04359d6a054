/*
 * Shows one firmware build handed over in Intent extras and lets the user read its changelog, pick
 * update files to download or share, check whether the build is approved for this device, or hand
 * it to an in-app proxy or a DNS/VPN route. onCreate rebuilds a FirmwareEnum from the extras,
 * binds views and listeners, and prepares the download-progress receiver. It then checks on a
 * worker thread that the changelog link still answers, and only after that fills the file list the
 * download button uses. Network work runs on background threads, which post dialogs back with
 * runOnUiThread. The access check posts to the cloud authorize endpoint first and falls back to
 * the app's own server when the connection fails; permission answers reach the waiting worker
 * threads through the shared userPermissionDo flag.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.zenveza.gmanrainy.huaweifirmwarefinder.CustomAlertDialog;
import com.zenveza.gmanrainy.huaweifirmwarefinder.PhoneInfo;
import com.zenveza.gmanrainy.huaweifirmwarefinder.ProxyAddon;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.SettingsActivity;
import com.zenveza.gmanrainy.huaweifirmwarefinder.enums.FirmwareEnum;
import com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver.ProxyHolder;
import com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver.ProxyServer;
import com.zenveza.gmanrainy.huaweifirmwarefinder.service.VPNService;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.AdMobHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.FirmwareDownloadHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.JNIUtil;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.PermissionHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.RSACryptUtils;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button texts are built by string concatenation in initViews, so the lint warning about setText
 * with concatenated text is silenced for the whole class.
 */
@SuppressLint("SetTextI18n")
public class FirmwareInfoActivity extends AppCompatActivity {

    /**
     * Built once in readFirmwareEnumIntent. Every later method reads its fields, so it must be set
     * before initViews or any listener runs.
     */
    private FirmwareEnum firmwareEnum = null;
    /**
     * Position of this firmware taken from the launching Intent, or -1 when that extra is absent.
     * The download receiver reacts only to broadcasts whose FIRMWARE_INDEX equals this value.
     */
    private int firmwareIndex = -1;
    /**
     * Stays null until the worker in checkFirmwareExist finds the changelog link reachable. If the
     * download button is pressed before then, the loop in viewSelectDownloadFile fails on null and
     * the listener's catch shows the generic error.
     */
    private List<FirmwareEnum.FirmwareLinksEnum> updateFilesList = null;
    private ShareActionProvider shareActionProvider;

    private boolean requestWithImei = false;
    /**
     * Shared between the UI thread, which sets it in onRequestPermissionsResult, and the worker
     * threads in the access checks, which wait on it. It is only ever set to true and never reset,
     * so after the first answer later checks do not wait again.
     */
    private boolean userPermissionDo = false;


    private TextView firmwareInfoLastmodTextview = null;
    private TextView firmwareInfoSizeTextview = null;
    private ProgressBar firmwareInfoDownloadProgressbar = null;
    private Button firmwareInfoChangelogButton = null;
    private Button firmwareInfoDownloadButton = null;
    private Button sendFirmwareInAppProxyButton = null;
    private Button checkFirmwareAccessButton = null;
    /**
     * Bound to the register-for-update button; its click leads to the DNS route chooser in
     * showDnsMethodSelector.
     */
    private Button getUpdateFromDNSButton = null;
    /**
     * Shared by checkFirmwareExist and checkFirmwareAccessFromServer. Each assigns a new dialog
     * here, and later dismiss calls act on whichever dialog was stored last.
     */
    private ProgressDialog progressDialog = null;


    //prepareReceiver
    BroadcastReceiver serviceSystemDownloadReciever;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale chosen in the app's settings before any resource is
        // resolved, so every getString in this class returns text in that language.
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_info);


        getSupportActionBar().setElevation(0);
        setTitle("");


        // Order matters here: readFirmwareEnumIntent fills firmwareEnum, which initViews and the
        // listeners read; initViews binds the buttons that initListeners and checkFirmwareExist
        // then use.
        readFirmwareEnumIntent();
        initViews();
        initListeners();
        initSystemDownloadReceiver();
        initInAppProxyReceiver();

        checkFirmwareExist();

        // Gives FirmwareDownloadHelper this screen's progress bar for the downloader keyed by this
        // firmware's versionId.
        FirmwareDownloadHelper.updateDownloaderInstance(firmwareEnum.versionId, firmwareInfoDownloadProgressbar);


        AdMobHelper.show();
    }

    /**
     * String extras that are missing become null, and numeric extras fall back to 0.
     * FIRMWARE_INDEX is read as a long and narrowed to int, so the sender must store it as a long;
     * otherwise getLongExtra returns the default of -1.
     */
    private void readFirmwareEnumIntent() {
        Intent intent = getIntent();
        String firmware_name = intent.getStringExtra("FIRMWARE_NAME");
        String firmware_type = intent.getStringExtra("FIRMWARE_TYPE");
        String firmware_changelog_link = intent.getStringExtra("FIRMWARE_CHANGELOG_LINK");
        String firmware_filelist_link = intent.getStringExtra("FIRMWARE_FILELIST_LINK");
        long firmware_full_size = intent.getLongExtra("FIRMWARE_FULL_SIZE", 0);
        String firmware_date = intent.getStringExtra("FIRMWARE_DATE");
        int firmwareVersionID = intent.getIntExtra("FIRMWARE_VERSION_ID", 0);

        firmwareEnum = new FirmwareEnum(firmware_name, firmware_type, firmware_changelog_link, firmware_filelist_link, firmware_full_size, firmware_date, firmwareVersionID);
        firmwareIndex = (int) intent.getLongExtra("FIRMWARE_INDEX", -1);
    }

    private void initViews() {
        firmwareInfoLastmodTextview = findViewById(R.id.firmware_info_lastmod_textview);
        firmwareInfoSizeTextview = findViewById(R.id.firmware_info_size_textview);
        firmwareInfoDownloadProgressbar = findViewById(R.id.firmware_info_download_progressbar);
        firmwareInfoChangelogButton = findViewById(R.id.firmware_info_changelog_button);
        firmwareInfoDownloadButton = findViewById(R.id.firmware_info_download_button);
        sendFirmwareInAppProxyButton = findViewById(R.id.send_firmware_in_app_proxy_button);
        checkFirmwareAccessButton = findViewById(R.id.firmware_info_check_firmware_access_button);
        getUpdateFromDNSButton = findViewById(R.id.firmware_info_register_for_update_button);


        // Only the part of the firmware name before its first comma is shown, followed by the
        // type. For a name "A,B" and type "T" the text is "A T"; a name without a comma is shown
        // whole.
        String versionInfoText = String.format("%s %s", firmwareEnum.firmware.split(",")[0], firmwareEnum.type);
        // The second line adds the date and the size from Utils.convertToMegabytes; the size is 0
        // when FIRMWARE_FULL_SIZE was missing from the Intent.
        firmwareInfoChangelogButton.setText(versionInfoText + "\n" + firmwareEnum.date + " " + Utils.convertToMegabytes(firmwareEnum.full_size));
    }

    private void initListeners() {
        firmwareInfoChangelogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The changelog screen receives only the changelog link, not the rest of the
                // firmware data.
                Intent intent = new Intent(getActivity(), FirmwareChangelogActivity.class);
                intent.putExtra("FIRMWARE_CHANGELOG_LINK", firmwareEnum.changelog_link);
                startActivity(intent);
            }
        });

        firmwareInfoDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception raised while building the file chooser, including a null list
                // before loading has finished, is turned into the generic error alert.
                try {
                    viewSelectDownloadFile(updateFilesList);
                } catch (Exception e) {
                    Utils.alertSomethingWrong(getContext());
                }
            }
        });

        checkFirmwareAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short tap on the IMEI button checks with the IMEI, and a long press checks
                // without it. The long-press handler returns true to consume the event, so the
                // click handler does not also fire.
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext(), getString(R.string.check_access_title), getString(R.string.check_access_message));
                alertDialog.addButton(getString(R.string.with_imei), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkFirmwareAccess(true);
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        checkFirmwareAccess(false);
                        return true;
                    }
                })
                        .addButton(getString(R.string.cancel), null)
                        .show();
            }
        });

        sendFirmwareInAppProxyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The warning is shown unless the user has ticked "don't show again". The checkbox
                // writes the preference on every toggle, so the choice is saved even if the user
                // then presses cancel. Only OK starts the proxy.
                if (!Utils.prefReadBoolean(v.getContext(), "pref_dont_show_unsupport_new_firmwares_attention", false)) {
                    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(v.getContext());
                    customAlertDialog
                            .setTitle(R.string.alert)
                            .setMessage(getString(R.string.unsupported_new_firmwares_message))
                            .addCheckBox(R.string.dont_show_again, new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    Utils.prefWrite(v.getContext(), "pref_dont_show_unsupport_new_firmwares_attention", isChecked);
                                }
                            })
                            .addButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    runInAppProxyServer();
                                    customAlertDialog.dismiss();
                                }
                            })
                            .addButton(R.string.cancel, null)
                            .show();
                } else {
                    runInAppProxyServer();
                }
            }
        });

        getUpdateFromDNSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // This is the same warning gate as on the proxy button and uses the same
                // preference key, so ticking it from either button silences both.
                if (!Utils.prefReadBoolean(v.getContext(), "pref_dont_show_unsupport_new_firmwares_attention", false)) {
                    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(v.getContext());
                    customAlertDialog
                            .setTitle(R.string.alert)
                            .setMessage(getString(R.string.unsupported_new_firmwares_message))
                            .addCheckBox(R.string.dont_show_again, new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    Utils.prefWrite(v.getContext(), "pref_dont_show_unsupport_new_firmwares_attention", isChecked);
                                }
                            })
                            .addButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDnsMethodSelector();
                                    customAlertDialog.dismiss();
                                }
                            })
                            .addButton(R.string.cancel, null)
                            .show();
                } else {
                    showDnsMethodSelector();
                }
            }
        });
    }


    ////InitMethods

    private void showDnsMethodSelector() {
        // Offers two registration routes: auto registers the build and starts the VPN service,
        // while manual registers it and offers the DNS address to copy. Each button starts its
        // route and then closes this chooser.
        final CustomAlertDialog selectDnsMethod = new CustomAlertDialog(getContext(), getString(R.string.select_dns_method), null);
        selectDnsMethod
                .addButton(R.string.auto_method, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        autoDnsMethod();
                        selectDnsMethod.dismiss();
                    }
                })
                .addButton(R.string.manual_method, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        manuallyDnsMethod();
                        selectDnsMethod.dismiss();
                    }
                });
        selectDnsMethod.show();
    }

    private void initSystemDownloadReceiver() {
        serviceSystemDownloadReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras carry SYSTEM_DOWNLOAD_KEY and FIRMWARE_INDEX. getInt returns 0 when the
                // index is missing, so such a broadcast matches only a screen whose firmwareIndex
                // is 0.
                String downloadKey = intent.getExtras().getString("SYSTEM_DOWNLOAD_KEY");
                int broadcastFirmwareIndex = intent.getExtras().getInt("FIRMWARE_INDEX");

                // The known keys are STARTED, which shows a snackbar; ENDED, which does nothing;
                // and NO_MEMORY, which shows an alert. Any other key is parsed as an integer
                // progress value, so a non-numeric key would throw NumberFormatException here.
                if (downloadKey != null && firmwareIndex == broadcastFirmwareIndex) {
                    if (downloadKey.equals("SYSTEM_DOWNLOAD_STARTED"))
                        Utils.snackbarView(findViewById(R.id.activity_firmware_info), getString(R.string.download_started));
                    else if (downloadKey.equals("SYSTEM_DOWNLOAD_ENDED")) {

                    } else if (downloadKey.equals("SYSTEM_DOWNLOAD_NO_MEMORY")) {
                        new AlertDialog.Builder(getContext()).setTitle(R.string.error).
                                setMessage(R.string.no_memory).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                    } else {
                        // any other key carries the download progress
                        firmwareInfoDownloadProgressbar.setProgress(Integer.parseInt(downloadKey));
                    }
                }
            }
        };
    }

    private void initInAppProxyReceiver() {
        // Lets ProxyHolder's notification set up its receiver, using this activity as the context.
        ProxyHolder.ProxyNotification.initProxyReceiver(getContext());
    }

    private void checkFirmwareExist() { // check that the changelog link is still reachable

        // The dialog is cancelable. Cancelling it with back also finishes the activity, so the
        // user cannot stay on a page whose link has not been checked.
        progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.loading_please_wait), false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
                getActivity().finish();
            }
        });

        // The button is enabled while the check is still running. A press in that window reaches
        // viewSelectDownloadFile with a null list and ends in the generic error.
        firmwareInfoDownloadButton.setEnabled(true);

        new Thread(new Runnable() {
            public void run() {
                // This runs on a worker thread because checkUrlConnection contacts the link. The
                // failure branch disables downloads and shows an alert whose OK closes the screen.
                if (!NetworkHelper.checkUrlConnection(firmwareEnum.changelog_link)) {
                    // Skips posting the alert once the activity is already finishing, for example
                    // after the user cancelled the loading dialog.
                    if (!isFinishing())
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();

                                new CustomAlertDialog(getContext(), getString(R.string.error), getString(R.string.fw_deleted))
                                        .addButton(getString(R.string.ok), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                getActivity().finish();
                                            }
                                        })
                                        .show();

                                firmwareInfoDownloadButton.setEnabled(false);
                            }
                        });
                } else {
                    // The file list is fetched on this worker thread, and only once the changelog
                    // link has answered.
                    updateFilesList = firmwareEnum.getUpdateFilesList();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            firmwareInfoDownloadButton.setEnabled(true);
                        }
                    });
                    progressDialog.dismiss();
                }
            }
        }).start();
    }


    ////Runner Methods
    private void runInAppProxyServer() {
        // The port is read as a string with "8080" as the default and parsed inside the worker. A
        // non-numeric value throws there, is caught below and is shown as the generic error.
        final String port = Utils.prefRead(getContext(), "pref_inapp_port", "8080");
        // Created before the thread starts so the catch block can dismiss it. It is shown right
        // after start(), whatever the outcome, and dismissed again if the server fails to start.
        final CustomAlertDialog proxyAlert = new CustomAlertDialog(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // ProxyHolder keeps one shared server. The first call builds it on the
                    // configured port and runs accept on this worker thread, not the UI thread.
                    // Later calls only retarget it with setFirmware, so the port preference is
                    // read into the server only when it is first built.
                    if (ProxyHolder.proxyServer == null) {
                        ProxyHolder.proxyServer = new ProxyServer(Integer.parseInt(port),
                                firmwareEnum.changelog_link,
                                firmwareEnum.firmware,
                                firmwareEnum.type);
                        ProxyHolder.ProxyNotification.updateProxyNotification(getContext(), firmwareEnum.firmware);
                        ProxyHolder.proxyServer.accept();
                    } else {

                        ProxyHolder.proxyServer.setFirmware(firmwareEnum.changelog_link, firmwareEnum.firmware, firmwareEnum.type);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cancelling the old notification happens on the UI thread. A new
                                // one with this firmware's name is posted just after the runnable
                                // is queued.
                                ProxyHolder.notificationManager.cancel(ProxyHolder.proxyNotificationId);
                                Toast.makeText(getContext(), R.string.proxy_server_settings_updated, Toast.LENGTH_LONG).show();
                            }
                        });
                        ProxyHolder.ProxyNotification.updateProxyNotification(getContext(), firmwareEnum.firmware);

                    }
                } catch (Exception e) { // bad port or port in use: the proxy doesn't run
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            proxyAlert.dismiss();
                            Utils.alertSomethingWrong(getContext());
                        }
                    });
                }
            }
        }).start();
        proxyAlert
                .setTitle(getString(R.string.alert))
                .setMessage(String.format(getString(R.string.proxy_alert), port))
                .addButton(getString(R.string.ok), null)
                .show();


    }

    private void runVpnService() {
        // When prepare returns an Intent, the system consent screen is started with request code
        // 192. When it returns null, onActivityResult is called directly with RESULT_OK, so both
        // paths end in the same service start.
        Intent intent = VPNService.prepare(getContext());
        if (intent != null) {
            startActivityForResult(intent, 192);
        } else {
            onActivityResult(192, RESULT_OK, null);
        }

    }


    /**
     * The button fetches the public IP, then registers this firmware's changelog link for that IP.
     * The VPN starts only when the registration call returns a non-null reply.
     */
    private void autoDnsMethod() {

        final CustomAlertDialog alert = new CustomAlertDialog(getContext(), getString(R.string.register_for_update_title), getString(R.string.register_for_update_autodns_message))
                .addButton(getString(R.string.run_vpn_service), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String publicIP = NetworkHelper.getContentFromUrl("http://server.example/projects/hwff/info/ff_get_user_ip.php");
                        String result = NetworkHelper.getContentFromUrl("http://server.example/projects/hwff/info/ff_register_update.php?public_ip=" + publicIP + "&firmware=" + firmwareEnum.changelog_link + "&process=update");
                        if (result != null) {
                            runVpnService();
                        }
                    }
                });


        alert.show();
    }

    private void manuallyDnsMethod() {
        // The register button performs the same IP lookup and registration as the auto route, then
        // shows the firmware name with the returned id instead of starting the VPN.
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext(), getString(R.string.register_for_update_title), getString(R.string.register_for_update_message));
        alertDialog
                .addButton(getString(R.string.register_update_button), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            String publicIP = NetworkHelper.getContentFromUrl("http://server.example/projects/hwff/info/ff_get_user_ip.php");
                            // When the IP is null or empty, no registration is sent and a
                            // failed_to_get_ip alert is shown instead.
                            if (publicIP != null && !publicIP.isEmpty()) {
                                String result = NetworkHelper.getContentFromUrl("http://server.example/projects/hwff/info/ff_register_update.php?public_ip=" + publicIP + "&firmware=" + firmwareEnum.changelog_link + "&process=update");
                                String deviceId = "";

                                // The reply is split on commas and its second field is taken as
                                // the device id. For example, "ok,1234" gives "1234". A null reply
                                // leaves the id empty, and a reply without a comma throws, which
                                // the catch only logs, so no dialog appears.
                                if (result != null) {
                                    String[] splittedResult = result.split(",");
                                    deviceId = splittedResult[1];
                                }

                                new CustomAlertDialog(getContext())
                                        .setTitle(getString(R.string.alert))
                                        .setMessage(String.format(getString(R.string.you_register_fw), firmwareEnum.firmware, deviceId))
                                        .addButton(getString(R.string.ok), null)
                                        .show();

                            } else {
                                new CustomAlertDialog(getContext())
                                        .setTitle(getString(R.string.alert))
                                        .setMessage(getString(R.string.failed_to_get_ip_message))
                                        .addButton(getString(R.string.ok), null)
                                        .show();

                            }

                        } catch (Exception e) {
                            Log.e("Result", e.getMessage());
                        }

                    }
                })
                .addButton(getString(R.string.copy_dns_address_button), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Puts the DNS server address used by this route on the clipboard under an
                        // empty label, then confirms with a toast.
                        ClipData clip = ClipData.newPlainText("", "203.0.113.39");
                        clipboard.setPrimaryClip(clip);
                        Utils.toastView(getActivity(), getString(R.string.dns_address_copied));
                    }
                });
        alertDialog.show();
    }

    // region CloudHuaweiAccessCheck
    public void checkFirmwareAccess(final boolean requestWithImei) {

        // The work runs on a new thread because waiting for the permission answer sleeps. If the
        // permission is denied, the flag still becomes true and checkAccess(true) runs, but
        // checkAccess checks the permission again and then sends no IMEI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (requestWithImei) {
                    if (!PermissionHelper.checkPermission(getContext(), Manifest.permission.READ_PHONE_STATE)) {
                        PermissionHelper.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE});
                    } else {
                        userPermissionDo = true;
                    }

                    // wait until the user has answered the permission request
                    while (!userPermissionDo) {
                        Log.i("checkWirmwareAccess", "userPermissionDo : " + userPermissionDo);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    checkAccess(true);

                } else {
                    checkAccess(false);
                }
            }
        }).start();


    }

    // runs on a worker thread: its alerts are shown on the UI thread
    private void checkAccess(boolean requestWithImei) {
        // One runnable is reused for every failure path below, and it is always posted to the UI
        // thread.
        final Runnable alertSomethingWrong = new Runnable() {
            @Override
            public void run() {
                Utils.alertSomethingWrong(getContext());
            }
        };
        // The four %s slots are filled in order with deviceId, imei, updateToken and versionId,
        // while vendor and ver are fixed. String.format writes a null argument as the text "null",
        // so missing auth params appear that way in the body.
        String textForBody = "{\"deviceId\" : \"%s\",\"imei\" : \"%s\",\"updateToken\" : \"%s\",\"vendor\" : \"null\",\"ver\" : \"1\",\"version\" : [{\"versionId\" : \"%s\"}]}";


        String imeiQuery = "";
        // imeiQuery stays empty when the IMEI was not requested or the permission is missing.
        // Otherwise the IMEI's UTF-8 bytes are RSA-encrypted and base64-encoded, control
        // characters such as line breaks are stripped, and "RSA:" is prepended.
        if (requestWithImei && PermissionHelper.checkPermission(getContext(), Manifest.permission.READ_PHONE_STATE)) {
            try {
                RSACryptUtils rsaCryptUtils = new RSACryptUtils();
                byte[] encodedImei = rsaCryptUtils.rsaEncrypt(Utils.getIMEI(getActivity()).getBytes("UTF-8"));
                imeiQuery = Utils.getStringInBase64(encodedImei).replaceAll("\\p{Cntrl}", "");
                imeiQuery = "RSA:" + imeiQuery;
            } catch (Exception e) {
                // An encryption failure shows the error alert, but execution continues and the
                // request is still sent with an empty imei.
                runOnUiThread(alertSomethingWrong);
            }
        }

        String deviceId = null;
        String updateToken = null;

        try {
            // The native helper returns a JSON string holding deviceId and updateToken. A null
            // result leaves both values null. Parse failures are only logged, and the request is
            // still sent.
            String authParams = JNIUtil.getUpdateAuthParams();
            if (authParams != null) {
                JSONObject authParamsObj = new JSONObject(authParams);
                deviceId = authParamsObj.getString("deviceId");
                updateToken = authParamsObj.getString("updateToken");
            }


        } catch (Exception e) {
            Log.e("checkAccess", e.getMessage());
        }

        String VALID_BODY = textForBody;
        try {
            // If formatting fails, VALID_BODY keeps the raw template with its placeholders
            // unfilled.
            VALID_BODY = String.format(VALID_BODY, deviceId, imeiQuery, updateToken, firmwareEnum.versionId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient();
        // The JSON body is posted with a text/html content type.
        RequestBody body = RequestBody.create(MediaType.parse("text/html; charset=utf-8"), VALID_BODY);
        Request request = new Request.Builder()
                .url("http://query.hicloud.com/sp_ard_common/v1/authorize.action")
                .post(body)
                .build();


        try {

            // execute() blocks until the reply arrives, which is why checkAccess is only called
            // from worker threads.
            Response response = client.newCall(request).execute();
            // A non-200 reply is closed and reported. On the 200 path, reading the body with
            // string() closes the response.
            if (response.code() != 200) {
                response.close();
                runOnUiThread(alertSomethingWrong);
            } else {

                String responseString = response.body().string();
                // The reply is read as key=value pairs joined by '&'. The first pair is taken, and
                // then the text between its first '=' and any next '='. For example, "a=XYZ&b=1"
                // gives "XYZ", which is then base64-decoded into JSON.
                String resultBase64Result = responseString.split("&")[0];
                resultBase64Result = resultBase64Result.split("=")[1];

                byte[] decodedResponse = Base64.decode(resultBase64Result.getBytes(), Base64.DEFAULT);
                String decodedJsonString = new String(decodedResponse, "UTF-8");
                String versionNumber = "";

                try {
                    JSONObject resultObject = new JSONObject(decodedJsonString);
                    JSONArray approvedVersionList = resultObject.getJSONArray("approvedVersionList");
                    JSONObject approvedVersion = approvedVersionList.getJSONObject(0);

                    final CustomAlertDialog resultDialog;
                    // status is parsed as an integer. A status of 1 means the build is not
                    // approved; any other number reads versionNumber and shows it after the
                    // approved text. Dialogs are built on this thread and shown on the UI thread.
                    if (Integer.parseInt(approvedVersion.getString("status")) == 1) {
                        resultDialog = new CustomAlertDialog(getContext(), getString(R.string.availability_of_fw), getString(R.string.not_approved))
                                .addButton(getString(R.string.ok), null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                    }
                                });
                    } else {
                        versionNumber = approvedVersion.getString("versionNumber");
                        resultDialog = new CustomAlertDialog(getContext(), getString(R.string.availability_of_fw), getString(R.string.approved) + versionNumber)
                                .addButton(getString(R.string.ok), null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                    }
                                });
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resultDialog.show();
                        }
                    });

                } catch (JSONException e) {
                    runOnUiThread(alertSomethingWrong);
                    e.printStackTrace();
                }


            }


        } catch (IOException e) {
            // Only an IOException whose message contains "failed to connect" (case-insensitive)
            // falls back to the app's own server, running on this same worker thread with the same
            // IMEI flag. Other I/O errors show the generic alert.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("failed to connect")) {
                checkFirmwareAccessFromServer(requestWithImei);
            } else {
                runOnUiThread(alertSomethingWrong);
            }


            System.out.println(e.getMessage());
        }

    }

    /**
     * The version id is taken from a path segment of the changelog link that starts with 'v', with
     * every 'v' in that segment removed. The last such segment wins: ".../v123/..." gives "123".
     * With no such segment nothing happens and no dialog is shown.
     */
    public void checkFirmwareAccessFromServer(final boolean requestWithImei) {
        String version = null;
        for (String str : firmwareEnum.changelog_link.split("/")) {
            if (str.startsWith("v")) {
                version = str.replace("v", "");
            }
        }

        if (version != null) {
            // The permission is requested again here. userPermissionDo may already be true from
            // the earlier check, in which case the worker below does not wait.
            if (requestWithImei) {
                Log.i("checkFirmwareAccess", "check permission");
                if (!PermissionHelper.checkPermission(getContext(), Manifest.permission.READ_PHONE_STATE)) {
                    PermissionHelper.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE});
                } else {
                    userPermissionDo = true;
                }
            }
            Log.i("checkFirmwareAccess", "check permission end");

            final String versionId = version;

            // The worker shows a loading dialog through the UI thread, loops until
            // userPermissionDo is true when the IMEI was requested, then queries the server. The
            // result dialog shows an ad when it is dismissed.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.loading_please_wait), false, true);
                        }
                    });


                    if (requestWithImei) {
                        Log.i("checkFirmwareAccess", "requestWithImei");
                        while (!userPermissionDo) {
                        }
                        Log.i("checkFirmwareAccess", "requestWithImei end");
                    }

                    String response = null;
                    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext());
                    customAlertDialog
                            .setTitle(getString(R.string.availability_of_fw))
                            .addButton(getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    customAlertDialog.dismiss();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    AdMobHelper.show();
                                }
                            });


                    try {
                        // With the permission granted, the IMEI is encrypted the same way as in
                        // checkAccess. deviceId and updateToken are appended only when non-null.
                        if (requestWithImei && PermissionHelper.checkPermission(getContext(), Manifest.permission.READ_PHONE_STATE)) {
                            String deviceId = null;
                            String updateToken = null;

                            try {
                                String authParams = JNIUtil.getUpdateAuthParams();
                                if (authParams != null) {
                                    JSONObject authParamsObj = new JSONObject(authParams);
                                    deviceId = authParamsObj.getString("deviceId");
                                    updateToken = authParamsObj.getString("updateToken");
                                }
                            } catch (Exception e) {
                                Log.e("checkFirmwareAccess", e.getMessage());
                            }

                            RSACryptUtils rsaCryptUtils = new RSACryptUtils();
                            byte[] encodedImei = rsaCryptUtils.rsaEncrypt(Utils.getIMEI(getActivity()).getBytes("UTF-8"));
                            String imeiQuery = Utils.getStringInBase64(encodedImei).replaceAll("\\p{Cntrl}", "");

                            imeiQuery = "RSA:" + imeiQuery;

                            String requestString = "http://server.example/projects/hwff/info/ff_check_firmware_access.php?versionId=" + versionId + "&imei=" + imeiQuery;
                            if (deviceId != null)
                                requestString += "&deviceId=" + deviceId;
                            if (updateToken != null)
                                requestString += "&updateToken=" + updateToken;

                            // Only the part before the first '&' is logged, so the IMEI and tokens
                            // stay out of the log.
                            Log.i("requestString=", requestString.split("&")[0]);
                            response = NetworkHelper.getContentFromUrl(requestString);
                        } else {
                            String requestString = "http://server.example/projects/hwff/info/ff_check_firmware_access.php?versionId=" + versionId;
                            response = NetworkHelper.getContentFromUrl(requestString);
                        }
                    } catch (Exception e) {
                        // Any exception in the IMEI path, such as an encryption failure, retries
                        // the request with the versionId alone.
                        response = NetworkHelper.getContentFromUrl("http://server.example/projects/hwff/info/ff_check_firmware_access.php?versionId=" + versionId);
                    }

                    // A null response shows a server_error alert. A reply that fails to parse only
                    // dismisses the loading dialog, without any message.
                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray approvedVersionList = jsonObject.getJSONArray("approvedVersionList");
                            JSONObject approvedVersion = approvedVersionList.getJSONObject(0);

                            // Unlike checkAccess, status is compared here as the string "1". Any
                            // other value reads versionNumber and reports the build as approved.
                            if (approvedVersion.getString("status").equals("1")) {


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        customAlertDialog
                                                .setMessage(getString(R.string.not_approved))
                                                .show();
                                    }
                                });
                            } else {
                                final String versionNumber = approvedVersion.getString("versionNumber");


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        customAlertDialog
                                                .setMessage(getString(R.string.approved) + versionNumber)
                                                .show();
                                    }
                                });

                            }


                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                new AlertDialog.Builder(getContext()).setTitle(R.string.error).
                                        setMessage(R.string.server_error).setPositiveButton(R.string.ok, null).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }
    //endregion


    private void shareAction(String message) {
        // Starts ACTION_SEND directly with the text as plain text, without wrapping it in a
        // chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }


    //RegionDownloadActions
    private void viewSelectDownloadFile(final List<FirmwareEnum.FirmwareLinksEnum> downloadFilelist) {
        // Holds the update_link strings of the ticked items in the order they were ticked.
        // Unticking an item removes the first equal string.
        final List<String> selectedDownloadFiles = new ArrayList<>();
        List<String> listItems = new ArrayList<>();
        // links in the same order as the shown items
        final List<FirmwareEnum.FirmwareLinksEnum> listedLinks = new ArrayList<>();
        // The region filter applies only when the preference is on and a vendor country is known.
        // It then keeps links whose subpath equals that country or is empty. With subpaths "",
        // "cn" and "eu" and vendor "eu", the list shows "" and "eu".
        Boolean current_region_packages_preference = Utils.prefReadBoolean(getContext(), "show_packages_current_region", false);
        final String vendorCountry = PhoneInfo.getVendorCountry();
        boolean checkVendorCountry = false;

        if (current_region_packages_preference && vendorCountry != null)
            checkVendorCountry = true;


        for (final FirmwareEnum.FirmwareLinksEnum link : downloadFilelist) {
            if (checkVendorCountry) {
                if (link.subpath.equals(vendorCountry) || link.subpath.equals("")) {
                    // Each item shows the subpath followed by the file name from
                    // Utils.getUpdateFilename. A link with an empty subpath therefore starts with
                    // a space.
                    listItems.add(link.subpath + " " + Utils.getUpdateFilename(link.update_link));
                    listedLinks.add(link);
                }
            } else {
                listItems.add(link.subpath + " " + Utils.getUpdateFilename(link.update_link));
                listedLinks.add(link);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // OK starts a download only when at least one file is ticked, using this firmware's
        // versionId as the downloader key.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!selectedDownloadFiles.isEmpty()) {
                    FirmwareDownloadHelper.addDownloaderInstance(getContext(), selectedDownloadFiles, firmwareEnum.versionId, firmwareInfoDownloadProgressbar);
                    FirmwareDownloadHelper.getDownloadLocation(firmwareEnum.versionId);
                }
            }
        });
        // Share joins the ticked links, each followed by a newline. With nothing ticked, nothing
        // is shared.
        builder.setNeutralButton(R.string.share_fw, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String files = "";
                for (String links : selectedDownloadFiles) {
                    files += links + "\n";
                }
                if (!files.isEmpty()) {
                    shareAction(files);
                }

            }
        });
        // A null checked array starts every item unticked, matching the empty selection list. The
        // index which points into listedLinks, which stays in step with listItems.
        builder.setMultiChoiceItems(listItems.toArray(new String[0]), null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    selectedDownloadFiles.add(listedLinks.get(which).update_link);
                } else {
                    selectedDownloadFiles.remove(listedLinks.get(which).update_link);
                }
            }
        });
        builder.show();
    }


    // GetResults

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 192 comes from runVpnService, either through the consent screen or through
        // its direct call. It starts VPNService with the start_vpn_updater action.
        switch (requestCode) {
            case 192:
                Intent i = new Intent(getContext(), VPNService.class);
                i.setAction("start_vpn_updater");
                startService(i);
                break;
        }

    }

    // region ProxyAddon

    @Deprecated
    public void firmware_info_send_to_updater_button_OnClick(View v) {
        // Deprecated click handler. It first stops the separate proxy addon package, logging any
        // failure. If the addon is installed, it opens it with the link, name, language and type
        // joined by commas; otherwise it opens the settings screen.
        try {
            Utils.killApp(getActivity(), "com.zenveza.gmanrainy.huaweifirmwarefinderproxy");
        } catch (Exception e) {
            Log.e("send_to_updater", e.getMessage());
        }
        ProxyAddon proxyAddon = new ProxyAddon(getContext(), "com.zenveza.gmanrainy.huaweifirmwarefinderproxy");
        if (proxyAddon.checkAddonExist()) {
            String languageSymb = Utils.prefRead(getContext(), "language_symb");
            proxyAddon.openApp(getActivity(), firmwareEnum.changelog_link + "," + firmwareEnum.firmware + "," + languageSymb + "," + firmwareEnum.type);
        } else {
            startActivity(new Intent(getContext(), SettingsActivity.class));
        }

    }
    // endregion Proxy Addon


    // managing shareMenu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two menu entries share the changelog link or the file list link. Other items are
        // left to the default handling in super.
        switch (item.getItemId()) {
            case R.id.action_share_changeloog:
                shareAction(firmwareEnum.changelog_link);
                break;
            case R.id.action_share_filelist:
                shareAction(firmwareEnum.filelist_link);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    // endregion managing shareMenu


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_menu, menu);
        // Returning true makes the inflated share menu appear.
        return true;
    }


    @Override
    protected void onResume() {
        // This action is the one broadcast by the download service. Registering here and
        // unregistering in onPause keeps exactly one registration active while the activity is
        // resumed.
        IntentFilter intentFilter = new IntentFilter("com.zenveza.gmanrainy.huaweifirmwarefinder.service.DownloadService.SYSTEM_DOWNLOAD");
        registerReceiver(serviceSystemDownloadReciever, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(serviceSystemDownloadReciever);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles every request code. For the READ_PHONE_STATE entry it records the grant and sets
        // userPermissionDo to true whether the permission was granted or denied, which releases
        // any worker thread waiting on the flag.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equalsIgnoreCase(android.Manifest.permission.READ_PHONE_STATE)) {

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    requestWithImei = true;
                } else {
                    requestWithImei = false;
                }
                userPermissionDo = true;
                Log.i("onRequestPermissions", "true");
            }
            Log.i("onRequestPermissions", "true");
        }

    }


    // region inlineCalls
    private Activity getActivity() {
        // Returns this activity, so the anonymous listeners above can reach the activity without
        // writing FirmwareInfoActivity.this.
        return this;
    }

    private Context getContext() {
        return this;
    }
    // endregion inlineCalls

}
