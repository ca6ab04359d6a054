/*
 * Runs the app's main screen: a navigation drawer, a one-column list of device models, and dialogs
 * for a first-run notice, an update-client version warning, social links and firmware sharing.
 * onCreate sets up the views in order, then a background thread resolves the current device model
 * with checkModel, fills modelsAdapterList from preferences and posts a UI refresh that swaps the
 * loading view for the list. modelsAdapterList is shared by that thread, the adapter and
 * onActivityResult, and its first three slots are fixed entries, so the part saved to
 * "pref_default_models" starts at index 3. Firmware sharing registers the public IP, then goes
 * through runVpnService and onActivityResult with request code 192 to start VPNService.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenveza.gmanrainy.huaweifirmwarefinder.CustomAlertDialog;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.SettingsActivity;
import com.zenveza.gmanrainy.huaweifirmwarefinder.adapter.ModelsAdapter;
import com.zenveza.gmanrainy.huaweifirmwarefinder.enums.UserData;
import com.zenveza.gmanrainy.huaweifirmwarefinder.service.OnCloseService;
import com.zenveza.gmanrainy.huaweifirmwarefinder.service.VPNService;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.AdMobHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.PermissionHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Set by the first back press and cleared by a runnable posted 2000 ms later; a second press
     * while it is true exits the activity.
     */
    private boolean isDoubleBackPressedOnce = false;
    /**
     * Both views are looked up lazily on first use; null means the lookup has not happened yet.
     */
    private TextView nav_header_device_model_textview = null, nav_view_footer_version = null;
    /**
     * Device model resolved by checkModel on the background thread; it stays null until then,
     * which is why the drawer header only shows it when non-null. The same value replaces slot 0
     * of modelsAdapterList.
     */
    private String trimModel;
    /**
     * Backing list for ModelsAdapter: index 0 is the current model (first the placeholder "Current
     * model"), 1 is "Separator", 2 is "Add model", and saved models follow from index 3.
     */
    private List<String> modelsAdapterList = new ArrayList<>();
    private RecyclerView.Adapter modelsAdapter;
    private RecyclerView content_main_recyclerview;
    /**
     * Loading view that stays visible until the background load in onCreate finishes, then is set
     * to GONE while the list is shown.
     */
    private View reciving_data_content;


    /**
     * Configures the ImageLoader singleton with disk caching on by default. It has to run before
     * images are displayed through ImageLoader.
     */
    private void initImageLoader() {
        //Universal ImageLoader
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getContext())
                .defaultDisplayImageOptions(displayImageOptions)
                .build();


        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }

    /**
     * Needs setContentView to have run first, since findViewById searches the inflated
     * activity_main layout; initRecyclerView and the background thread in onCreate use these two
     * fields.
     */
    private void initViews()
    {
        reciving_data_content = findViewById(R.id.reciving_data_content);
        content_main_recyclerview = findViewById(R.id.content_main_recyclerview);
    }

    /**
     * Wires the toolbar, the drawer toggle, the navigation listener and the header click, fills
     * the footer version text, hides the ad-free item for donate builds and initializes ads.
     */
    private void initDefault() {


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // An empty title keeps the toolbar from showing any text.
        setTitle("");

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The footer lookup and version text happen only while the field is null, so a repeat call
        // does not redo them.
        if (nav_view_footer_version == null) {
            nav_view_footer_version = findViewById(R.id.nav_view_footer_version);
            try {

                String versionName = getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                String packageName = getContext().getPackageManager().getPackageInfo(getPackageName(), 0).packageName;


                // A package name containing "donate" adds a suffix; for example version "2.0" is
                // shown as "2.0 Donate" in the version_nav_footer format.
                if (packageName != null && packageName.contains("donate"))
                    versionName += " Donate";

                nav_view_footer_version.setText(String.format(getString(R.string.version_nav_footer), versionName));
            } catch (Exception e) {
                // Any failure here, for example no package info, is only logged and the footer
                // keeps its text from the layout.
                Log.e("initDefault()", e.getMessage());
            }
        }


        // The toggle subclass refreshes the header model text on every drawer open, because
        // trimModel is filled later by the background thread and can still be null at setup time.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (nav_header_device_model_textview == null)
                    nav_header_device_model_textview = findViewById(R.id.nav_header_device_model_textview);

                if (trimModel != null)
                    nav_header_device_model_textview.setText(trimModel);
            }
        };
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Remove menu item "donate", if already donated.
        Menu nMenu = navigationView.getMenu();
        // When Utils.isDonate reports a donate build, the ad-free item is hidden instead of
        // removed, so its id stays valid in onNavigationItemSelected.
        if (nMenu != null && Utils.isDonate(getContext())) {
            MenuItem navDonate = nMenu.findItem(R.id.activity_main_drawer_ad_free);
            navDonate.setVisible(false);
        }

        // Header view 0 is the drawer header; a click on its layout opens PhoneInfoActivity and
        // then closes the drawer.
        LinearLayout navHeaderLayout = navigationView.getHeaderView(0).findViewById(R.id.nav_header_linearlayout);
        navHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), PhoneInfoActivity.class));
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        //init admob
        AdMobHelper.init(getContext());
    }

    /**
     * Attaches ModelsAdapter built on modelsAdapterList; later changes to that list are followed
     * by notify calls on this adapter.
     */
    private void initRecyclerView()
    {
        //Init RecyclerView
        content_main_recyclerview.setLayoutManager(new GridLayoutManager(getContext(), 1));
        modelsAdapter = new ModelsAdapter(modelsAdapterList);
        content_main_recyclerview.setAdapter(modelsAdapter);
    }

    /**
     * Adds the three fixed entries, then the models saved in "pref_default_models" split on
     * commas; empty pieces are skipped, so "P20,,MATE" adds only "P20" and "MATE". The only call
     * site shown is the background thread in onCreate.
     */
    private void fillRecyclerView()
    {
        //Fill recyclerView
        modelsAdapterList.add("Current model");
        modelsAdapterList.add("Separator");
        modelsAdapterList.add("Add model");
        String modelsString = Utils.prefRead(getContext(), "pref_default_models", null);
        if (modelsString != null)
        {
            String[] models = modelsString.split(",");
            for (String model : models)
            {
                if (!model.equals(""))
                    modelsAdapterList.add(model);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Permissions are requested before the rest of the setup; the helper's init call precedes
        // the request.
        PermissionHelper.init();
        PermissionHelper.requestPermissions(getActivity());

        // The order matters: views are found before initDefault and initRecyclerView use them, and
        // the adapter exists before the background thread notifies it.
        initImageLoader();
        initViews();
        initDefault();
        initRecyclerView();


        // Both dialogs are shown on the UI thread during onCreate, before the model list has
        // loaded.
        showAttentionAlert();

        checkEMUISupport();

        // Model detection can reach the network, so it runs off the UI thread; only the adapter
        // notification and the visibility swap are posted back through runOnUiThread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                UserData.loadModelsList(); //load model list on start
                checkModel();

                fillRecyclerView();

                // Replaces the "Current model" placeholder with the detected model;
                // fillRecyclerView must run first so that slot 0 exists.
                modelsAdapterList.set(0, trimModel);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        modelsAdapter.notifyDataSetChanged();
                        reciving_data_content.setVisibility(View.GONE);
                        content_main_recyclerview.setVisibility(View.VISIBLE);
                    }
                });

            }
        });
        t.start();



        // OnCloseService is started each time this activity is created.
        Intent mServiceIntent = new Intent(getContext(), OnCloseService.class);
        startService(mServiceIntent);
    }


    /**
     * Writes the issuer DN of each certificate in the Android CA store, one per line in UTF-8, to
     * certificates.txt at the external storage root, deleting any old copy first. Errors only
     * print a stack trace.
     */
    public void PrintInstalledCertificates() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                // The AndroidCAStore keystore is loaded with no stream and no password.
                ks.load(null, null);
                Enumeration<String> aliases = ks.aliases();

                new File(Environment.getExternalStorageDirectory() + File.separator + "certificates.txt").delete();
                PrintWriter writer = new PrintWriter(Environment.getExternalStorageDirectory() + File.separator + "certificates.txt", "UTF-8");

                while (aliases.hasMoreElements()) {
                    String info = ((X509Certificate) ks.getCertificate(aliases.nextElement())).getIssuerDN().toString();
                    writer.println(info);
                }
                writer.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the locale from LocaleHelper so this activity's resources
        // use that language.
        super.attachBaseContext(LocaleHelper.wrap(base, LocaleHelper.getLocaleForSet(base)));
    }

    /**
     * On Android 8.0 and later, unless the user opted out, reads the first three characters of the
     * hwouc package's version name as a float and shows a warning with a don't-show-again box when
     * it is at least 8.1. Any exception, such as a missing package or a version string shorter
     * than three characters, skips the warning silently.
     */
    private void checkEMUISupport() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!Utils.prefReadBoolean(getContext(), "pref_dont_show_unsupport_attention", false)) {
                    String hwouc_version_char = Utils.getPackageVersion(getContext(), "com.huawei.android.hwouc");
                    String hwouc_version = hwouc_version_char.substring(0, 3);
                    Log.i("version hwouc", hwouc_version);

                    if (Float.parseFloat(hwouc_version) >= 8.1) {

                        CustomAlertDialog unsupportedAlert = new CustomAlertDialog(getContext(),
                                getResources().getString(R.string.alert),
                                getString(R.string.unsupported_message));
                        unsupportedAlert.addCheckBox(R.string.dont_show_again, new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The box state is saved on every toggle, so unticking it again
                                // before closing turns the warning back on.
                                Utils.prefWrite(getContext(), "pref_dont_show_unsupport_attention", isChecked);
                            }
                        });
                        unsupportedAlert.addButton(R.string.ok, null).show();
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Resolves trimModel in this order: Utils.detectDeviceModel; with network, the server's reply;
     * otherwise, or on an empty or null reply, the full device model cut at its first hyphen. It
     * runs on the background thread, so the no-connection alert is posted to the UI thread.
     */
    private void checkModel() {
        String model = Utils.detectDeviceModel();
        if (model != null) {
            trimModel = model.trim();
        } else {
            if (NetworkHelper.isNetworkAvailable(getContext()))
            {
                //detect device model action
                try {
                    trimModel = Utils.getModelFromServer();
                    if (trimModel != null)
                    {
                        // An empty server reply falls back to the local model; for example
                        // "ELE-L29" becomes "ELE" and then is trimmed.
                        if (trimModel.isEmpty())
                        {
                            trimModel = Utils.getFullDeviceModel();
                            if (trimModel.contains("-"))
                                trimModel = trimModel.split("-")[0];
                        }
                        trimModel = trimModel.trim();
                    }
                    else
                    {
                        // A null server reply takes the same hyphen-cut fallback, but this branch
                        // does not trim the result.
                        trimModel = Utils.getFullDeviceModel();
                        if (trimModel.contains("-"))
                            trimModel = trimModel.split("-")[0];
                    }
                } catch (Exception e) {
                    Log.e("checkModel", String.valueOf(e.getMessage()));
                    // Any exception on the network path, including one from the fallback, leaves
                    // the literal "Undetected".
                    trimModel = "Undetected";
                }
            }
            else {
                //show "no connection" alert
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.viewAlert(getContext(), getString(R.string.error), getString(R.string.no_connection));
                    }
                });

                //detect model from poor android method
                try {
                    // Without a connection only the local model is used, with the same cut at the
                    // first hyphen.
                    trimModel = Utils.getFullDeviceModel();
                    if (trimModel.contains("-"))
                        trimModel = trimModel.split("-")[0];
                } catch (Exception ex) {
                    trimModel = "Undetected";
                }
            }
        }
    }

    /**
     * Shows a notice until the user accepts it once: Cancel calls finishAffinity, which finishes
     * this activity and those below it in the same task, while OK stores "pref_attention_is_read"
     * so later launches skip the notice.
     */
    private void showAttentionAlert() {
        if (!Utils.prefReadBoolean(getContext(), "pref_attention_is_read", false)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final CustomAlertDialog attentionAlert = new CustomAlertDialog(getContext(), getString(R.string.attention_title),
                            getString(R.string.attention_message), false);
                    attentionAlert.addButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finishAffinity();
                        }
                    }).addButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.prefWrite(getContext(), "pref_attention_is_read", true);
                            attentionAlert.dismiss();
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * When VPNService.prepare returns an intent, it is launched for result with request code 192;
     * when it returns null, onActivityResult is called directly with 192 and RESULT_OK, so both
     * paths reach the same start code.
     */
    private void runVpnService() {
        Intent i = VPNService.prepare(getContext());
        if (i != null) {
            startActivityForResult(i, 192);
        } else onActivityResult(192, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        // A model returned from SelectModelActivity is upper-cased, appended and announced to the
        // adapter, then the list from index 3 to its end is saved; for example "p30" is added as
        // "P30". Empty or missing results are ignored.
        if (requestCode == SelectModelActivity.REQUEST_CODE)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                String model = data.getStringExtra(SelectModelActivity.RESPONSE_KEY);
                if (model != null && !model.equals(""))
                {
                    modelsAdapterList.add(model.toUpperCase());
                    modelsAdapter.notifyItemInserted(modelsAdapterList.size() - 1);

                    Utils.prefWrite(getContext(), "pref_default_models", Utils.listToString(modelsAdapterList, ",", 3, modelsAdapterList.size()));
                }
            }
        }
        else if (requestCode == 192) //vpn service
        {
            // Request code 192 starts VPNService with the "start_vpn_updater" action for any
            // result code.
            startService(new Intent(getContext(), VPNService.class).setAction("start_vpn_updater"));
        }
    }

    /**
     * Back first closes an open drawer. Otherwise the first press shows a toast and sets the flag,
     * and only a second press within 2000 ms reaches the default back handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (isDoubleBackPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.isDoubleBackPressedOnce = true;
            Toast.makeText(getContext(), R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();

            // A Handler created here is bound to the UI thread's looper, so the flag is reset on
            // the same thread that reads it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isDoubleBackPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each known item opens a page, a dialog or an activity. The drawer is then closed, and true
     * is returned for every id, including ones not matched here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.activity_main_drawer_ad_free:
                Utils.openPageInBrowser(getContext(), "https://play.google.com/store/apps/details?id=com.zenveza.gmanrainy.huaweifirmwarefinder.donate&hl=en");
                break;
            case R.id.activity_main_drawer_gp_page:
                Utils.openPageInBrowser(getContext(), "https://play.google.com/store/apps/developer?id=Example+Developer");
                break;
            case R.id.activity_main_drawer_share_firmware:
                // Shows the firmware-sharing dialog, which can lead to the VPN flow.
                alertSniffer();
                break;
            case R.id.activity_main_drawer_site:
                Utils.openPageInBrowser(getContext(), "http://firmware-finder.example");
                break;
            case R.id.activity_main_drawer_mt_social:
                showSocialNetworks(getContext());
                break;
            case R.id.activity_main_drawer_instructions:
                startActivity(new Intent(getActivity(), InstructionActivity.class));
                break;
            case R.id.activity_main_drawer_qaa:
                startActivity(new Intent(getActivity(), QAAActivity.class));
                break;
            case R.id.activity_main_drawer_telegram:
                openTelegramChat();
                break;
            case R.id.activity_main_drawer_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Inflates the social layout into a dialog with a custom background; each of the four icons
     * opens its profile link through ACTION_VIEW. These clicks do not dismiss the dialog.
     */
    private void showSocialNetworks(final Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View soc_view = inflater.inflate(R.layout.alert_mt_social, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert_background_color);
        builder.setView(soc_view);
        final AlertDialog dialog = builder.create();
        // getWindow is used after create(), when the dialog already has its window.
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.custom_alert_dialog_bg));

        soc_view.findViewById(R.id.alert_mt_social_vk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/exampleteam")));

            }
        });

        soc_view.findViewById(R.id.alert_mt_social_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleteam/")));

            }
        });

        soc_view.findViewById(R.id.alert_mt_social_yt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")));
            }
        });

        soc_view.findViewById(R.id.alert_mt_social_ig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/exampleteam")));
            }
        });

        dialog.show();
    }

    /**
     * The start button fetches the public IP from the site, registers it with process=sniffer,
     * then calls runVpnService; a null or empty reply shows a generic error instead. Cancel passes
     * a null listener to addButton.
     */
    private void alertSniffer() {
        final CustomAlertDialog snifferAlert = new CustomAlertDialog(getContext());
        snifferAlert.setTitle(getString(R.string.share_firmware))
                .setMessage(getString(R.string.share_firmware_message)).addButton(getString(R.string.start_vpn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //register public ip and run vpn
                        String public_ip = NetworkHelper.getContentFromUrl("http://firmware-finder.example/projects/hwff/info/ff_get_user_ip.php");
                        if (public_ip != null && !public_ip.isEmpty()) {
                            NetworkHelper.getContentFromUrl("http://firmware-finder.example/projects/hwff/info/ff_register_update.php?public_ip=" + public_ip + "&process=sniffer");
                            runVpnService();
                        } else
                            Utils.alertSomethingWrong(getContext());
                    }
                }).addButton(getString(R.string.cancel), null).show();
    }


    /**
     * Opens the chat link when either of the two messenger packages is installed. Otherwise a
     * dialog offers to open the store page or to copy the chat handle to the clipboard.
     */
    private void openTelegramChat() {
        String url = getString(R.string.telegram_chat);

        if (Utils.isAppAvailable(getContext(), "org.telegram.messenger") || Utils.isAppAvailable(getContext(), "org.thunderdog.challegram"))
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        else {
            final CustomAlertDialog telegramAlert = new CustomAlertDialog(getContext(), getString(R.string.alert), getString(R.string.cant_have_telegram));
            telegramAlert.addButton(getString(R.string.open_gp), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.toastView(getActivity(), getString(R.string.need_install_telegram));
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.telegram_googleplay))));
                    telegramAlert.dismiss();

                }
            }).addButton(getString(R.string.copy_telegram_chat), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clip has an empty label, and the dialog is dismissed once the handle has
                    // been copied.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", "@example_chat");
                    clipboard.setPrimaryClip(clip);
                    telegramAlert.dismiss();
                }
            }).show();
        }
    }

    /**
     * Lets anonymous inner classes reach the activity without writing MainActivity.this.
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Same as getActivity, typed as a Context for helper calls.
     */
    private Context getContext() {
        return this;
    }


}
