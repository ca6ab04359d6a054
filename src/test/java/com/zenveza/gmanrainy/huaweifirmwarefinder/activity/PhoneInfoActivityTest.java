/*
 * Builds PhoneInfoActivity under Robolectric after the build fields, system properties and an
 * updater package have been set, then checks that the list holds one first row plus one
 * "label\nvalue" row per detail, in a fixed order. A second test checks that Utils.executer
 * returns the whole output of a long shell command.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.content.pm.PackageInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's details, one row each under the header picture. */
@RunWith(RobolectricTestRunner.class)
public class PhoneInfoActivityTest {

    @Test
    public void listsTheDevicesDetails() {
        // The device values are set before setup(), so the activity's first creation already sees
        // them.
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setBrand("HONOR");
        ShadowBuild.setModel("BLA-L29");
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_8.0.0");
        ShadowSystemProperties.override("ro.treble.enabled", "true");
        // Installed in Robolectric's package manager so the updater version row has a value; its
        // versionName comes back at position 6.
        PackageInfo updater = new PackageInfo();
        updater.packageName = "com.huawei.android.hwouc";
        updater.versionName = "8.1.0.300";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(updater);

        PhoneInfoActivity activity = Robolectric.buildActivity(PhoneInfoActivity.class).setup().get();
        ListAdapter rows = ((ListView) activity.findViewById(R.id.phone_info_listview)).getAdapter();

        int[] labels = {R.string.manufacturer_phoneinfo, R.string.brand_phoneinfo, R.string.model_phoneinfo,
                R.string.build_phoneinfo, R.string.vendor_country_phoneinfo, R.string.hwouc_version,
                R.string.kernel_phoneinfo, R.string.cpu_abi_phoneinfo, R.string.emui_version, R.string.treble_support};
        // The first row is not a detail, so there are labels.length + 1 rows and label i sits at
        // position i + 1.
        assertEquals(labels.length + 1, rows.getCount());
        // Each row's text is "label\nvalue"; the part before the first newline must be the
        // localised label.
        for (int i = 0; i < labels.length; i++)
            assertEquals(activity.getString(labels[i]), rows.getItem(i + 1).toString().split("\n")[0]);
        // Positions follow the labels array: 1 manufacturer, 2 brand, 3 model, 6 updater version,
        // 9 EMUI, 10 treble; the build, vendor country, kernel and ABI rows are not checked.
        assertEquals("HUAWEI", value(rows, 1));
        assertEquals("HONOR", value(rows, 2));
        assertEquals("BLA-L29", value(rows, 3));
        assertEquals("8.1.0.300", value(rows, 6));
        assertEquals("EmotionUI_8.0.0", value(rows, 9));
        assertEquals("true", value(rows, 10));
    }

    /** executer reads all of a command's output, even one larger than a pipe holds. */
    @Test(timeout = 20000)
    public void executerReadsAnOutputLargerThanAPipe() {
        // seq 30000 prints 1 to 30000, one a line, so the last lines prove nothing was cut off;
        // the timeout fails the test if the read hangs.
        assertTrue(Utils.executer("seq 30000").endsWith("\n29999\n30000\n"));
    }

    /**
     * Everything after the first newline of the row, so "label\nBLA-L29" gives "BLA-L29".
     */
    private static String value(ListAdapter rows, int position) {
        String row = rows.getItem(position).toString();
        return row.substring(row.indexOf('\n') + 1);
    }
}
