/*
 * Shows a list of device properties, each a localized label and its value on two lines, under an
 * accent-colored info icon header. initialize builds the adapter, the header and the rows inside
 * one runnable. Because that runnable is invoked with run(), it executes on the calling UI thread
 * during onCreate, before the list is first laid out.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.PhoneInfo;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhoneInfoActivity extends AppCompatActivity {

    private ListView phone_info_listview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_info);
        initialize();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the locale chosen through LocaleHelper, as in MainActivity, so the labels use
        // that language.
        super.attachBaseContext(LocaleHelper.wrap(base, LocaleHelper.getLocaleForSet(base)));
    }

    private void initialize()
    {
        setTitle("");
        getSupportActionBar().setElevation(0f);

        phone_info_listview = findViewById(R.id.phone_info_listview);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> adapter_content = new ArrayList<>();
                // ArrayAdapter keeps the given list, so rows added below appear when the list is
                // first drawn after onCreate returns.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, adapter_content);
                phone_info_listview.setAdapter(adapter);
                ImageView footer = new ImageView(getContext());
                footer.setImageResource(R.drawable.ic_info);
                footer.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                // Converts 20 dp to pixels so the header padding is the same on every side.
                int paddings = Utils.dpToPx(getContext(), 20);
                footer.setPadding(paddings, paddings, paddings, paddings);
                phone_info_listview.addHeaderView(footer);

                adapter_content.add(getString(R.string.manufacturer_phoneinfo) + "\n" + PhoneInfo.getManufacturer());
                adapter_content.add(getString(R.string.brand_phoneinfo) + "\n" + PhoneInfo.getBrand());
                adapter_content.add(getString(R.string.model_phoneinfo) + "\n" + PhoneInfo.getModel());
                adapter_content.add(getString(R.string.build_phoneinfo) + "\n" + PhoneInfo.getBuild());
                adapter_content.add(getString(R.string.vendor_country_phoneinfo) + "\n" + PhoneInfo.getVendorCountry());
                // Shows the hwouc package version as reported by Utils.getPackageVersion.
                adapter_content.add(getString(R.string.hwouc_version) + "\n" + Utils.getPackageVersion(getContext(), "com.huawei.android.hwouc"));
                adapter_content.add(getString(R.string.kernel_phoneinfo) + "\n" +  PhoneInfo.getLinuxVersionInfo());
                adapter_content.add(getString(R.string.cpu_abi_phoneinfo) + "\n" + PhoneInfo.getCpuAbi());
                adapter_content.add(getString(R.string.emui_version) + "\n" + PhoneInfo.getEmuiVersion());
                adapter_content.add(getString(R.string.treble_support) + "\n" + PhoneInfo.getTrebleSupport());
            }
        });
        // run() executes the runnable on the current thread; no separate thread is started.
        t.run();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private Context getContext(){return this;}
}
