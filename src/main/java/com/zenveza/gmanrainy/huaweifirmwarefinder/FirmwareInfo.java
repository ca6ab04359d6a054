/*
 * Shows one firmware build and drives its download, unpack, MD5 check and move through FFService,
 * reflecting progress back from broadcasts. onStart fills the firmware fields either from the
 * launching intent's extras or, for an intent that carries an action, by turning its data link
 * into a changelog.xml link and querying utils.getFirmwareInfo. Later steps read those fields.
 * Button handlers send FFService commands tagged with firmwareId, and the four receivers
 * registered in onResume accept only "id|status" messages whose id equals firmwareId; they update
 * the progress bar, the buttons and one notification per operation. Voting, reporting and the
 * rating icon all use the firmware link with "update.zip" swapped for "changelog.xml".
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Every onStart reassigns the firmware fields from the current intent, and all click handlers,
 * menu actions and receivers read them from there.
 */
public class FirmwareInfo extends AppCompatActivity {

    /**
     * Folder name under utils.getExternalPath(). It holds the downloaded archive directly and,
     * inside the folder named by utils.getUpdateFolderName, the unpacked UPDATE.APP; onStart,
     * checkUnpackAllow and the MD5 check all build their paths from it.
     */
    public final String FIRMWARE_FOLDER = "HWFF";
    /**
     * Base address that utils.getFirmwareInfo receives together with a changelog link when the
     * screen is opened from a link rather than with extras.
     */
    public final String FIRMWARE_LIST_LINK_VIEW = "http://firmware-host.example/oth/HWFF/info/modelForAndroidDevice.php?link_changelog=";

    // Instance the Views
    public TextView firmware_info_lastmod_textview;
    public TextView firmware_info_size_textview;
    public ProgressBar firmware_info_download_progressbar;
    public Button firmware_info_unpack_button;
    public Button firmware_info_move_to_dload_button;
    public Button firmware_info_check_md5_button;
    public ImageView firmware_info_zenveza_logo_imageview;
    public FrameLayout activity_firmware_info_top;
    public Button firmware_info_download_button;
    public Button firmware_info_send_to_updater_button;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    // Param object
    public String firmwareName = null;
    public String firmwareType = null;
    public String firmwareLink = null;
    /**
     * Size in bytes as a decimal string. Long.parseLong reads it for the size label, the
     * free-space checks and the completeness test in checkUnpackAllow.
     */
    public String firmwareSize = null;
    public String firmwareLastmod = null;
    /**
     * Compared with the first field of every service broadcast. It is -1 when the screen is opened
     * from a link, so only broadcasts tagged -1 are accepted then.
     */
    public Integer firmwareId = null;
    public Integer firmwareCount = null;
    /**
     * Counts taps on the progress bar for firmware_info_download_progressbar_OnClick. It starts at
     * 0 and is never reset while this activity instance lives.
     */
    public Integer ClickClackBang = 0;

    /**
     * Kept so the rating thread started in onCreateOptionsMenu can change the first item's icon
     * after the menu has been inflated.
     */
    private Menu localMenu;

    // Other objects
    public FFUtils utils;
    /**
     * Taken from the tapped share item in onOptionsItemSelected just before setIntent uses it;
     * setIntent depends on that assignment happening first.
     */
    private ShareActionProvider shareActionProvider;
    /**
     * One notification per operation. The receivers only change the content text and show it
     * again, so the titles set in onCreate stay fixed.
     */
    private FFNotification ffNotificationDownload = null;
    private FFNotification ffNotificationUnpack = null;
    private FFNotification ffNotificationMove = null;

    // TAG
    static final String TAG = "FirmwareInfo";

    // Service broadcast
    BroadcastReceiver FFServiceDownloadReciever;
    /**
     * Plain and threaded downloads broadcast under different actions and extra keys, so each has
     * its own receiver, but both apply the same status handling.
     */
    BroadcastReceiver FFServiceThreadedDownloadReciever;
    BroadcastReceiver FFServiceUnpackReciever;
    BroadcastReceiver FFServiceMoveReciever;

    // View broadcast
    BroadcastReceiver FFViewAction;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale LocaleHelper reports before the activity is
        // created, so every getString below resolves through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permits everything on the main thread, so HTTP work done directly there is not rejected
        // by StrictMode. Examples are utils.getFirmwareInfo in onStart and sendVote or sendReport
        // from menu and dialog handlers.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_info);
        setTitle("FirmwareInfo");

        firmware_info_lastmod_textview = findViewById(R.id.firmware_info_lastmod_textview);
        firmware_info_size_textview = findViewById(R.id.firmware_info_size_textview);
        firmware_info_download_progressbar = findViewById(R.id.firmware_info_download_progressbar);
        firmware_info_unpack_button = findViewById(R.id.firmware_info_unpack_button);
        firmware_info_move_to_dload_button = findViewById(R.id.firmware_info_move_to_dload_button);
        firmware_info_check_md5_button = findViewById(R.id.firmware_info_check_md5_button);
        firmware_info_zenveza_logo_imageview = findViewById(R.id.firmware_info_zenveza_logo_imageview);
        activity_firmware_info_top = findViewById(R.id.activity_firmware_info_top);
        firmware_info_download_button = findViewById(R.id.firmware_info_download_button);
        firmware_info_send_to_updater_button = findViewById(R.id.firmware_info_send_to_updater_button);

        // Must exist before the preference read below and before the receivers run, since all of
        // them call into it.
        utils = new FFUtils();
        ffNotificationDownload = new FFNotification(getContext(), getString(R.string.download_button), getString(R.string.download_button), R.mipmap.ic_launcher, NotificationEnum.NOTIFICATION_DOWNLOAD_INFO);
        ffNotificationUnpack = new FFNotification(getContext(), getString(R.string.unpack_button), getString(R.string.unpacking_in_progress),  R.mipmap.ic_launcher, NotificationEnum.NOTIFICATION_UNPACK_INFO);
        ffNotificationMove = new FFNotification(getContext(), getString(R.string.moving), getString(R.string.moving_in_progress),  R.mipmap.ic_launcher, NotificationEnum.NOTIFICATION_MOVING_INFO);
        getSupportActionBar().setElevation(0);
        // When "use_proxy_for_install" is exactly "true", only the send-to-updater button is shown
        // and the local download, unpack, MD5 and move buttons are hidden; any other value gives
        // the reverse.
        if (utils.prefRead(getThis(), "use_proxy_for_install").equals("true")) {
            firmware_info_unpack_button.setVisibility(View.GONE);
            firmware_info_move_to_dload_button.setVisibility(View.GONE);
            firmware_info_check_md5_button.setVisibility(View.GONE);
            firmware_info_download_button.setVisibility(View.GONE);
            firmware_info_send_to_updater_button.setVisibility(View.VISIBLE);
        } else {
            firmware_info_unpack_button.setVisibility(View.VISIBLE);
            firmware_info_move_to_dload_button.setVisibility(View.VISIBLE);
            firmware_info_check_md5_button.setVisibility(View.VISIBLE);
            firmware_info_download_button.setVisibility(View.VISIBLE);
            firmware_info_send_to_updater_button.setVisibility(View.GONE);
        }

        FFServiceDownloadReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The extra is "id|status". For example "7|42" splits into ["7", "42"]: id 7 is
                // checked against firmwareId, and since 42 is neither keyword it becomes the
                // progress value.
                String[] recieve = intent.getExtras().getString("DOWNLOAD_FIRMWARE_SERVICE").split("\\|");
                int firmwareID  = Integer.parseInt(recieve[0]);
                // firmwareId is an Integer unboxed for this comparison. Messages for other
                // firmwares are ignored, so several FirmwareInfo screens can share one broadcast
                // action.
                if (firmwareID == firmwareId) {
                    if (recieve[1].equals("download_started")) {
                        System.out.println("download_started");
                        utils.viewToast(getContext(), getString(R.string.download_started));
                        ffNotificationDownload.setContentText(getString(R.string.download_started));
                        ffNotificationDownload.viewNotification();
                    } else if (recieve[1].equals("download_ended")) {
                        utils.viewToast(getContext(), getString(R.string.download_ended));
                        // checkUnpackAllow compares the file on disk with firmwareSize, so the
                        // unpack and MD5 buttons only turn on when the full byte count has
                        // arrived; as a side effect it also sets the bar to 100.
                        firmware_info_unpack_button.setEnabled(checkUnpackAllow());
                        firmware_info_check_md5_button.setEnabled(checkUnpackAllow());
                        ffNotificationDownload.setContentText(getString(R.string.progress_notyfication) + " 100%");
                        ffNotificationDownload.viewNotification();
                        ffNotificationDownload.playSoundNotification();
                    } else {
                        // Any status that is not a keyword is read as a whole percentage. A
                        // non-numeric status throws NumberFormatException here.
                        firmware_info_download_progressbar.setProgress(Integer.parseInt(recieve[1]));
                        ffNotificationDownload.setContentText(getString(R.string.progress_notyfication) + " " + Integer.parseInt(recieve[1]) + "%");
                        ffNotificationDownload.viewNotification();
                    }
                }
            }
        };
        FFServiceThreadedDownloadReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handled like the plain download receiver, except that the unpack and MD5 buttons
                // are re-evaluated after the completion notification instead of before it.
                String[] recieve = intent.getExtras().getString("THREADED_DOWNLOAD_FIRMWARE_KEY").split("\\|");
                int firmwareID  = Integer.parseInt(recieve[0]);
                if (firmwareID == firmwareId) {
                    if (recieve[1].equals("download_started")) {
                        utils.viewToast(getContext(), getString(R.string.download_started));
                        ffNotificationDownload.setContentText(getString(R.string.download_started));
                        ffNotificationDownload.viewNotification();
                    } else if (recieve[1].equals("download_ended")) {
                        utils.viewToast(getContext(), getString(R.string.download_ended));
                        ffNotificationDownload.setContentText(getString(R.string.progress_notyfication) + " 100%");
                        ffNotificationDownload.viewNotification();
                        ffNotificationDownload.playSoundNotification();
                        firmware_info_unpack_button.setEnabled(checkUnpackAllow());
                        firmware_info_check_md5_button.setEnabled(checkUnpackAllow());
                    } else {
                        firmware_info_download_progressbar.setProgress(Integer.parseInt(recieve[1]));
                        ffNotificationDownload.setContentText(getString(R.string.progress_notyfication) + " " + Integer.parseInt(recieve[1]) + "%");
                        ffNotificationDownload.viewNotification();
                    }
                }
            }
        };

        FFServiceUnpackReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Statuses are "unpack_started", "unpack_ended" and "unpack_failed"; any other
                // status is ignored. The bar runs indeterminate between start and end or failure.
                String[] recieve = intent.getExtras().getString("UNPACK_FIRMWARE_SERVICE").split("\\|");
                int firmwareID  = Integer.parseInt(recieve[0]);
                if (firmwareID == firmwareId) {
                    if (recieve[1].equals("unpack_started")) {
                        utils.viewToast(getContext(), getString(R.string.unpacking_is_started));
                        progressAnimation(true);
                        ffNotificationUnpack.viewNotification();
                    } else if (recieve[1].equals("unpack_ended")) {
                        utils.viewToast(getContext(), getString(R.string.unpacking_is_ended));
                        // Saves "unpacked" under the archive's filename. onStart reads this key on
                        // the next visit to decide whether UPDATE.APP should exist and the move
                        // button may be enabled.
                        utils.prefWrite(getContext(), utils.getUpdateFilename(firmwareLink), "unpacked");
                        ffNotificationUnpack.setContentText(getString(R.string.unpacking_is_ended));
                        ffNotificationUnpack.viewNotification();
                        ffNotificationUnpack.playSoundNotification();
                        firmware_info_move_to_dload_button.setEnabled(true);
                        progressAnimation(false);
                    } else if(recieve[1].equals("unpack_failed")) {
                        utils.viewToast(getContext(), getString(R.string.unpack_failed));
                        progressAnimation(false);
                    }
                }
            }
        };

        FFServiceMoveReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Statuses are "moving_in_progress" and "moving_ended"; only the end status shows
                // the dialog with reboot instructions.
                String[] recieve = intent.getExtras().getString("MOVE_KEY").split("\\|");
                int firmwareID  = Integer.parseInt(recieve[0]);
                if (firmwareID == firmwareId) {
                    if (recieve[1].equals("moving_in_progress")){
                        progressAnimation(true);
                        utils.viewToast(getContext(), getString(R.string.moving_update_started));
                        ffNotificationMove.viewNotification();
                    } else if (recieve[1].equals("moving_ended")) {
                        progressAnimation(false);
                        utils.viewToast(getContext(), getString(R.string.moving_update_ended));
                        ffNotificationMove.setContentText(getString(R.string.moving_is_ended));
                        ffNotificationMove.viewNotification();
                        ffNotificationMove.playSoundNotification();
                        viewAlertMoveToDload();
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        // The four receivers are registered here on each resume, with one action per FFService
        // operation. The actions must match what the sender broadcasts or no progress reaches the
        // screen.
        IntentFilter intentFilterMovingReciever = new IntentFilter("com.zenveza.gmanrainy.huaweifirmwarefinder.FFService.MOVE");
        registerReceiver(FFServiceMoveReciever, intentFilterMovingReciever);

        IntentFilter intentFilterUnpackReciever = new IntentFilter("com.zenveza.gmanrainy.huaweifirmwarefinder.FFService.UNPACK");
        registerReceiver(FFServiceUnpackReciever, intentFilterUnpackReciever);

        IntentFilter intentFilterThreadedDownload = new IntentFilter("com.zenveza.gmanrainy.huaweifirmwarefinder.FFService.THREADED_DOWNLOAD");
        registerReceiver(FFServiceThreadedDownloadReciever, intentFilterThreadedDownload);

        IntentFilter intentFilterDownload = new IntentFilter("com.zenveza.gmanrainy.huaweifirmwarefinder.FFService.DOWNLOAD");
        registerReceiver(FFServiceDownloadReciever, intentFilterDownload);

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // the receivers keep the notifications going while the screen is paused; released when it closes
        unregisterReceiver(FFServiceMoveReciever);
        unregisterReceiver(FFServiceUnpackReciever);
        unregisterReceiver(FFServiceThreadedDownloadReciever);
        unregisterReceiver(FFServiceDownloadReciever);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        // Saved before the background thread starts so the thread's UI callback can reach the
        // inflated items.
        localMenu = menu;
        // Готовим меню
        getMenuInflater().inflate(R.menu.info_menu, menu);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The rating is looked up by changelog link, e.g. ".../X/update.zip" becomes
                    // ".../X/changelog.xml". The request runs off the UI thread, and the icon
                    // change is posted back with runOnUiThread.
                    final int rating = utils.getFirmwareRating(firmwareLink.replace("update.zip", "changelog.xml"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A rating of 3 or more shows the good icon, and -3 or less shows the
                            // bad icon. Anything in between, e.g. 2 or -1, keeps the default icon.
                            if (rating >= 3) {
                                localMenu.getItem(0).setIcon(R.drawable.circle_rating_good);
                            } else if (rating <= -3) {
                                localMenu.getItem(0).setIcon(R.drawable.circle_rating_bad);
                            } else {
                                localMenu.getItem(0).setIcon(R.drawable.circle_rating_default);
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any failure, including a null firmwareLink, is only logged, and the icon
                    // stays as inflated.
                    Log.e("FirmwareInfo", e.getMessage());
                }
            }
        }).start();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    // Кнопка Поделиться и создание намерения
    private void setIntent(String text) {
        // Builds a plain-text ACTION_SEND intent carrying the given text and hands it to the
        // provider taken from the tapped menu item.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareActionProvider.setShareIntent(shareIntent);
    }

    // Опции меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share_changelog:
                // Создать намерение
                shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
                setIntent(utils.replaceUpdateToChangelog(firmwareLink));
                break;
            case R.id.action_share_firmware:
                // Создать намерение
                shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
                setIntent(firmwareLink);
                break;
            case R.id.action_report_firmware:
                report_firmware_OnClick();
                break;
            case R.id.action_rate_firmware_good:
                try {
                    // A vote is +1 and a vote against is -1. Both are sent for the changelog link,
                    // and an IOException only prints its stack trace, leaving no vote recorded.
                    sendVote(firmwareLink.replace("update.zip", "changelog.xml"), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_rate_firmware_bad:
                try {
                    sendVote(firmwareLink.replace("update.zip", "changelog.xml"), -1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // onStart
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        getDelegate().onStart();
        Intent intent = getIntent();
        String action = intent.getAction();
        // An action is present when the screen is opened from a link. With no action, the values
        // come from the extras set by the launching screen.
        if (action != null) {
            Log.i("FirmwareInfo action", action);
            String link = intent.getData().toString();
            // The link's last path segment is replaced with "changelog.xml", e.g. "a/b/update.zip"
            // becomes "a/b/changelog.xml". String.replace changes every occurrence of that
            // segment's text, not only the last one.
            if (!link.contains("changelog.xml")){
                String[] temp = link.split("/");
                String url = temp[temp.length-1];
                link = link.replace(url, "changelog.xml");
            }
            Log.i("link", link);
            // The reply is expected as "name|type|link|size|lastmod", and the five fields are
            // taken in that order. Fewer fields throw ArrayIndexOutOfBoundsException.
            String[] firmwareInfoArray = utils.getFirmwareInfo(getContext(), FIRMWARE_LIST_LINK_VIEW, link).split("\\|");
            firmwareName = firmwareInfoArray[0];
            firmwareType = firmwareInfoArray[1];
            firmwareLink = firmwareInfoArray[2];
            firmwareSize = firmwareInfoArray[3];
            firmwareLastmod = firmwareInfoArray[4];
            // No list position exists on this path, so -1 is used for both the id and the count.
            firmwareId = -1;
            firmwareCount = -1;
        } else {
            firmwareName = getIntent().getExtras().getString("firmwareName");
            firmwareType = getIntent().getExtras().getString("firmwareType");
            firmwareLink = getIntent().getExtras().getString("firmwareLink");
            firmwareSize = getIntent().getExtras().getString("firmwareSize");
            firmwareLastmod = getIntent().getExtras().getString("firmwareLastmod");
            firmwareId = getIntent().getExtras().getInt("firmwareId");
            firmwareCount = getIntent().getExtras().getInt("firmwareCount");
        }
        // The title and labels are filled only when a name is known. The size label converts the
        // byte count with utils.convertToMegabytes.
        if (firmwareName != null){
            setTitle(firmwareName + " " + firmwareType);
            firmware_info_lastmod_textview.setText(getString(R.string.last_mod) + " " + utils.changeDateFormat(firmwareLastmod));
            firmware_info_size_textview.setText(getString(R.string.size) + " " + utils.convertToMegabytes(Long.parseLong(firmwareSize)));
        }

        // Any stored value other than "false" means an earlier unpack finished. If UPDATE.APP is
        // gone, the flag is deleted so the move button stays off until the archive is unpacked
        // again.
        if (!utils.prefRead(getContext(), utils.getUpdateFilename(firmwareLink)).equals("false")){
            String filePath = utils.getExternalPath()
            + "/" + FIRMWARE_FOLDER
            + "/" + utils.getUpdateFolderName(firmwareLink)
            + "/" + "UPDATE.APP";
            File file = new File(filePath);
            if (file.exists()) {
                firmware_info_move_to_dload_button.setEnabled(true);
            } else {
                utils.prefDeleteSettings(getContext(), utils.getUpdateFilename(firmwareLink));
                firmware_info_move_to_dload_button.setEnabled(false);
            }
        }

        // Re-evaluated on every start, so a download that finished while the screen was gone
        // enables both buttons at once.
        firmware_info_unpack_button.setEnabled(checkUnpackAllow());
        firmware_info_check_md5_button.setEnabled(checkUnpackAllow());
    }

    // Get Context for inherit classes
    public Context getContext() {
        return this;
    }

    /**
     * Returns this activity typed as FirmwareInfo for code that needs its members rather than a
     * plain Context.
     */
    public FirmwareInfo getFinfo() {
        return this;
    }

    // Проверка разрешения распаковки
    public boolean checkUnpackAllow() {
        // Allowed only when the archive's length equals firmwareSize exactly. File.length() is 0
        // for a missing file, so e.g. size "1048576" with no file gives false. Any exception, such
        // as a null link or a non-numeric size, also leaves false.
        boolean allowed = false;
        try {
            String filePath = utils.getExternalPath()
            + "/" + FIRMWARE_FOLDER
            + "/" + utils.getUpdateFilename(firmwareLink);
            File file = new File(filePath);
            Log.i("size", file.length() + "|" + Long.parseLong(firmwareSize));
            // On a match the bar is set to 100 here, so callers that only want the boolean also
            // change the progress display.
            if (Long.parseLong(firmwareSize) == file.length()) {
                firmware_info_download_progressbar.setProgress(100);
                allowed = true;
            }
        } catch (Exception e) {

        }
        return allowed;
    }

    // OnClick кнопка Changelog Button
    public void firmware_info_changelog_button_OnClick(View view) {

        // Opens FirmwareChangelog with the name, type, link and size extras. Any failure to start
        // it is only logged.
        try {
            // Создаем интент, который будет начинать само активити
            Intent intent;
            // Задаем наше активити в качестве пускателя, а другое в качестве принимающего
            intent = new Intent(getContext(), FirmwareChangelog.class);
            // Передаем в интент данные firmwareName и firmwareType
            intent.putExtra("firmwareName", firmwareName)
                  .putExtra("firmwareType", firmwareType)
                  .putExtra("firmwareLink",firmwareLink)
                  .putExtra("firmwareSize", firmwareSize);
            // Запускаем интент
            startActivity(intent);
        } catch (Exception e) {
            Log.e("changelog button", e.getMessage());
        }
    }

    // OnClick Download
    public void firmware_info_download_button_OnClick(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.alert_background_color);
        builder.setTitle(R.string.disclaimer_title)
                .setMessage(R.string.disclaimer_message)
                .setPositiveButton(R.string.continue_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Compares the byte size with utils.getAvailableInternalMemorySize(). If
                        // it does not fit, a second dialog warns but still lets the user start the
                        // download.
                        if (Long.parseLong(firmwareSize) > utils.getAvailableInternalMemorySize()){
                            // Диалоговое окно для проверки свободного места
                            AlertDialog.Builder alertDialogSpace = new AlertDialog.Builder(getContext());
                            alertDialogSpace.setTitle(R.string.error)
                                    .setMessage(R.string.need_more_memory)
                                    .setPositiveButton(R.string.continue_download, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Загружаем файл
                                            // выбор загрузки

                                            if (utils.prefRead(getContext(), "use_threaded_download").equals("false")) {
                                                Intent intent;
                                                intent = new Intent(getContext(), FFService.class);
                                                intent.putExtra("service_command"       , "f_download")
                                                        .putExtra("firmwareLink", firmwareLink)
                                                        .putExtra("firmwareId"  , firmwareId)
                                                        .putExtra("firmwareSize", firmwareSize);
                                                startService(intent);

                                            } else if (utils.prefRead(getContext(), "use_threaded_download").equals("true")) {
                                                Intent intent;
                                                intent = new Intent(getContext(), FFService.class);
                                                intent.putExtra("service_command"   , "f_threaded_download")
                                                        .putExtra("firmwareLink", firmwareLink)
                                                        .putExtra("firmwareId"  , firmwareId)
                                                        .putExtra("firmwareSize", firmwareSize)
                                                        .putExtra("threadsCount", utils.prefRead(getContext(), "threads_count"));
                                                startService(intent);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel_download, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Не загружаем
                                        }
                                    })
                                    .show();
                        } else {
                            // Загружаем файл
                            // выбор загрузки
                            if (utils.prefRead(getContext(), "use_threaded_download").equals("false")) {
                                Intent intent;
                                intent = new Intent(getContext(), FFService.class);
                                intent.putExtra("service_command"   , "f_download")
                                        .putExtra("firmwareLink", firmwareLink)
                                        .putExtra("firmwareId"  , firmwareId)
                                        .putExtra("firmwareSize", firmwareSize);
                                startService(intent);
                            } else if (utils.prefRead(getContext(), "use_threaded_download").equals("true")) {
                                Intent intent;
                                intent = new Intent(getContext(), FFService.class);
                                intent.putExtra("service_command"   , "f_threaded_download")
                                        .putExtra("firmwareLink", firmwareLink)
                                        .putExtra("firmwareId"  , firmwareId)
                                        .putExtra("firmwareSize", firmwareSize)
                                        .putExtra("threadsCount", utils.prefRead(getContext(), "threads_count"));
                                startService(intent);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Не загружаем
                    }
                })
                .show();
    }

    // OnClick кнопка Unpack
    public void firmware_info_unpack_button_OnClick(View view) {
        String toPath = utils.getExternalPath()
                      + "/" + FIRMWARE_FOLDER
                      + "/";
        String extractFirmwareName = utils.getUpdateFilename(firmwareLink);
        // Нужно место под прошивку и ещё 90% её размера
        long percent = Long.parseLong(firmwareSize)/100;
        long requiredSpace = Long.parseLong(firmwareSize) + (90*percent);
        // Equal space counts as too little because the test is >=. The dialog warns but still lets
        // unpacking start.
        if (requiredSpace >= utils.getAvailableInternalMemorySize()){
            // Диалоговое окно для проверки свободного места
            AlertDialog.Builder alertDialogSpace = new AlertDialog.Builder(getContext());
            alertDialogSpace.setTitle(R.string.error)
                    .setMessage(R.string.need_more_memory_updateapp)
                    .setPositiveButton(R.string.continue_unpacking, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent;
                            intent = new Intent(getContext(), FFService.class);
                            intent.putExtra("service_command"   , "f_unpack")
                                    .putExtra("firmwareLink", firmwareLink)
                                    .putExtra("firmwareId"  , firmwareId)
                                    .putExtra("firmwareSize", firmwareSize);
                            startService(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel_unpacking, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Не распаковываем
                        }
                    })
                    .show();
        } else {
            // Запуск распаковки
            Intent intent;
            intent = new Intent(getContext(), FFService.class);
            intent.putExtra("service_command"   , "f_unpack")
                  .putExtra("firmwareLink", firmwareLink)
                  .putExtra("firmwareId"  , firmwareId)
                  .putExtra("firmwareSize", firmwareSize);
            startService(intent);
        }

    }

    // OnClick кнопка SendToUpdater
    public void firmware_info_send_to_updater_button_OnClick(View view) {
        // The package name identifies the companion app. If it is not installed, the user is sent
        // to the settings screen instead of the app.
        ProxyAddon proxyAddon = new ProxyAddon(getContext(), "com.zenveza.gmanrainy.huaweifirmwarefinderproxy");
        if (!proxyAddon.checkAddonExist()){
            startActivity(new Intent(getContext(), SettingsActivity.class));
        } else {
            Locale current = getResources().getConfiguration().locale;
            String lang = current.getLanguage();
            // Passes one comma-joined string: link, name and the current language code, e.g.
            // "<link>,<name>,en". A comma inside any field would shift the parts.
            proxyAddon.openApp(getThis(), firmwareLink + "," + firmwareName + "," + lang);
        }
    }

    // OnClick кнопка Move to dload
    public void firmware_info_move_to_dload_button_OnClick(View view) throws IOException {
        // Проверить тип хранилища
        if (utils.prefRead(getContext(), "use_sd_card").equals("false")) {
            // Reached only when "use_sd_card" is exactly "false"; any other value shows the
            // unsupported toast and sends nothing to the service.
            Intent intent;
            intent = new Intent(this, FFService.class);
            intent.putExtra("service_command"       , "f_move")
                    .putExtra("firmwareLink", firmwareLink)
                    .putExtra("firmwareId"  , firmwareId)
                    .putExtra("firmwareSize", firmwareSize);
            startService(intent);
        } else {
            utils.viewToast(getContext(), getString(R.string.unsupport_for_sd_card));
        }
    }

    // OnClick firmware_info_download_progressbar
    public void firmware_info_download_progressbar_OnClick(View view) {
        // Taps 1 to 5 show nothing and 6 to 7 show a short count toast. Taps 8, 9 and from 11 on
        // show the "PLEASE. STOP IT!" toast, and tap 10 shows the bang toast.
        ClickClackBang++;
        if (ClickClackBang > 5){
            if (ClickClackBang > 7){
                // Only the eleventh tap adds the animated WebView on top of the layout. It also
                // falls through to the "PLEASE. STOP IT!" toast, because 11 is not 10.
                if (ClickClackBang == 11) {
                    WebView webView = new WebView(getContext());
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.loadUrl("http://firmware-host.example/oth/HWFF/IMG/cute-kitty-animated-gif-24.gif");
                    webView.setVerticalScrollBarEnabled(false);
                    activity_firmware_info_top.addView(webView);
                    utils.viewToast(getContext(), "Achievement unlocked!");
                }
                if (ClickClackBang == 10) {
                    utils.viewToast(getContext(),
                            "BAAAAAAAAAAAAAAANG! BANG! BANG! BANG!\nHa-ha-ha...",
                            1300);
                } else {
                    utils.viewToast(getContext(),
                            "you clicked " + ClickClackBang + " times\nPLEASE. STOP IT!",
                            1000);
                }
            } else {
                utils.viewToast(getContext(),
                        "you clicked " + ClickClackBang + " times",
                        500);
            }

        }
    }

    // OnClick кнопка Check md5
    public void firmware_info_check_md5_button_OnClick(View view) {
        // The bar goes indeterminate on the UI thread first, then a separate thread hashes the
        // archive. progressAnimation and viewAlertCheckHash both post to the UI thread, so the
        // worker may call them.
        try {
            // progressAnimation
            progressAnimation(true);
            // Блок проверки MD5
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            final String filePath = utils.getExternalPath()
                                  + "/" + FIRMWARE_FOLDER
                                  + "/" + utils.getUpdateFilename(firmwareLink);
            final File file = new File(filePath);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Блок проверки хеш
                    try {
                        String md5hash = FFUtils.getFileChecksum(messageDigest, file);
                        // utils.compareMD5 checks the computed hash against the one known for this
                        // link. Every path, including an exception, stops the animation and shows
                        // a result dialog.
                        if (utils.compareMD5(firmwareLink, md5hash)) {
                            System.out.println("comp");
                            progressAnimation(false);
                            viewAlertCheckHash(R.string.check_md5_complete);

                        } else {
                            System.out.println("nocomp");
                            viewAlertCheckHash(R.string.check_md5_error);
                            progressAnimation(false);
                        }
                    } catch (Exception e) {
                        Log.e("Check MD5", e.getMessage());
                        progressAnimation(false);
                        viewAlertCheckHash(R.string.check_md5_error);
                    }
                }
            };

            Thread checkTask = new Thread(runnable);
            checkTask.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // OnClick вызова репорта
    public void report_firmware_OnClick() {
        // Asks for confirmation first. Only the positive button sends the report, and a failure
        // shows the no-connection toast instead of the sent toast.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.alert_background_color);

        // Setting Alert Dialog Title
        alertDialog.setTitle(getString(R.string.report_firmware));

        // Setting Alert Dialog Message
        alertDialog.setMessage(getString(R.string.report_firmware_message));

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Reports refer to the changelog link, the same key used for votes and the
                    // rating lookup.
                    sendReport(firmwareLink.replace("update.zip", "changelog.xml"));
                    utils.viewToast(getContext(), getString(R.string.report_firmware_sent));
                } catch (Exception e) {
                    Log.e("report_firmware_OnClick", e.getMessage());
                    utils.viewToast(getContext(), getString(R.string.cant_have_connect));
                }
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    // Отправка репорта
    public void sendReport(String firmware) throws IOException {
        // The POST is made only when NetworkHelper.checkUrlConnection returns false for the
        // changelog link; otherwise the method returns without sending anything.
        if (NetworkHelper.checkUrlConnection(firmware) == false) {
            URL url = new URL("http://firmware-host.example/oth/HWFF/info/insertFirmwareReport.php");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");

            // The link is URL-encoded into a single form field, so slashes and other reserved
            // characters survive the body.
            String urlParameters = "firmware=" + URLEncoder.encode(String.valueOf(firmware), "UTF-8");

            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // Opening and closing the input stream makes HttpURLConnection complete the request
            // and read the response. Without it the body may never be sent.
            urlConnection.getInputStream().close();
        }
    }

    // Отправка голоса
    public void sendVote(String firmware, int vote) throws IOException {
        // A vote is posted only when prefReadVote returns "false" for this link, which limits each
        // link to one stored vote on this device.
        if (utils.prefReadVote(getContext(), firmware).equals("false")) {
            URL url = new URL("http://firmware-host.example/oth/HWFF/info/insertFirmwareVote.php");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");

            String urlParameters = "firmware=" + URLEncoder.encode(String.valueOf(firmware), "UTF-8") + "&vote=" + vote;

            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            urlConnection.getInputStream().close();
            // The vote is saved as "1" or "-1" only after the request succeeds. If the POST
            // throws, nothing is saved and a later vote can still be sent.
            utils.prefWriteVote(getContext(), firmware, vote + "");
        }
    }

    public void viewAlertMoveToDload(){
        // Shown after a move completes, with the three-button layout as the custom view and a
        // positive button that only dismisses.
        View alertView = LayoutInflater.from(getContext()).inflate(R.layout.alert_view_three_button, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.alert_background_color);

        alertDialogBuilder.setView(alertView);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.complete_message));

        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.hold_buttons_and_reboot))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                })
                .show();
    }

    public void viewAlertCheckHash(final int messageID) {
        // Wrapped in runOnUiThread because the MD5 worker thread calls this, and dialogs must be
        // built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View alertView = LayoutInflater.from(getContext()).inflate(R.layout.alert_check_hash, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.alert_background_color);

                alertDialogBuilder.setView(alertView);

                // set title
                alertDialogBuilder.setTitle(getString(R.string.complete_message));

                // set dialog message
                alertDialogBuilder
                        .setMessage(messageID)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });
    }


    public void viewAlertDangerous(){

    }

    public void viewAlertSendToUpdater(){
        // Shows the proxy-install explanation. Its continue button only closes the dialog.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.alert_background_color);

        // Setting Alert Dialog Title
        alertDialog.setTitle(R.string.use_proxy_for_install);

        // Setting Alert Dialog Message
        alertDialog.setMessage(R.string.proxy_alert);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.continue_alert, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }


    /**
     * true makes the bar indeterminate, and false makes it determinate and resets it to 0. Posting
     * to the UI thread lets receivers and worker threads call it alike.
     */
    public void progressAnimation(final boolean state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state){
                    firmware_info_download_progressbar.setIndeterminate(true);
                } else {
                    firmware_info_download_progressbar.setIndeterminate(false);
                    firmware_info_download_progressbar.setProgress(0);
                }
            }
        });
    }



    /**
     * Returns the activity as an Activity for the preference helpers and the proxy add-on, which
     * are called from inside listeners.
     */
    public Activity getThis(){
        return this;
    }
}
