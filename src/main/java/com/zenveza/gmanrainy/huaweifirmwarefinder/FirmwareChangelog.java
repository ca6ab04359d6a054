/*
 * Shows the changelog for one firmware whose details arrive as intent extras. onCreate sets up the
 * views and makes a long press on the text copy it. onStart shows the firmware name, then starts a
 * background thread. That thread turns the firmware link into a changelog URL through FFUtils,
 * downloads the XML, collects the text of every "feature" element, and writes it to the view.
 * prepareXpp must run before parseXmlString: the first wraps the string in a namespace-aware pull
 * parser, the second walks it.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FirmwareChangelog extends AppCompatActivity {

    private TextView firmware_changelog_view_model;
    private TextView firmware_changelog_view_changelog;
    private String firmwareName = null;
    private String firmwareType = null;
    private String firmwareLink = null;
    private String firmwareSize = null;
    private String firmwareLastmod = null;
    private List<String> parsedChangelog = new ArrayList<String>();
    private FFUtils utils;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale chosen by LocaleHelper, so resources resolve in
        // the selected language.
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // permitAll lifts StrictMode thread checks for this thread, so disk or network calls on it
        // are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_changelog);
        utils = new FFUtils();
        firmware_changelog_view_model = findViewById(R.id.firmware_changelog_view_model);
        firmware_changelog_view_changelog = findViewById(R.id.firmware_changelog_view_changelog);
        firmware_changelog_view_changelog.setMovementMethod(new ScrollingMovementMethod());
        // Returning false leaves the long click unconsumed, so other long-click handling still
        // runs after the copy.
        firmware_changelog_view_changelog.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                utils.viewToast(getContext(), getString(R.string.changelog_copied));
                utils.copyToClipboard(getContext(), firmware_changelog_view_changelog.getText().toString());
                return false;
            }
        });
        this.getSupportActionBar().setElevation(0);
        this.getSupportActionBar().hide();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.getDelegate().onStart();
        // Reads five extras, but only firmwareName and firmwareLink are used here.
        firmwareName = getIntent().getExtras().getString("firmwareName");
        firmwareType = getIntent().getExtras().getString("firmwareType");
        firmwareLink = getIntent().getExtras().getString("firmwareLink");
        firmwareSize = getIntent().getExtras().getString("firmwareSize");
        firmwareLastmod = getIntent().getExtras().getString("firmwareLastmod");
        firmware_changelog_view_model.setText(firmwareName);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Download, parse and list building run off the main thread, chained inner
                    // call first.
                    parsedChangelog = parseXmlString(prepareXpp(utils.downloadStringFromUrl(utils.replaceUpdateToChangelog(firmwareLink))));
                } catch (Exception e) {
                    Log.e("Parse error", e.getMessage());
                    utils.viewToast(getContext(), getString(R.string.server_error));
                }
                // Each entry is followed by a tab, so ["A","B"] becomes "A\tB\t".
                StringBuilder item = new StringBuilder();
                for (String str : parsedChangelog) {
                    item.append(str);
                    item.append("\t");
                }
                utils.universalSetText(firmware_changelog_view_changelog, item.toString());
            }
        });
        t.start();
    }

    public Activity getThis() {
        return this;
    }

    /**
     * Lets the anonymous listener and Runnable reach the activity as a Context without a qualified
     * this.
     */
    public Context getContext() {
        return this;
    }

    XmlPullParser prepareXpp(String xmlString) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        InputStream in;
        in = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
        // The string is encoded as UTF-8 and the parser is told UTF-8, so the bytes and the
        // decoding agree.
        xpp.setInput(in, "UTF-8");
        return xpp;
    }

    /**
     * Loops until END_DOCUMENT and lowercases each trimmed element name, so "Feature" also
     * matches. Example: <list><feature>Fix A</feature><feature>Fix B</feature></list> gives ["Fix
     * A","Fix B"]. Any exception is rethrown as an XmlPullParserException carrying the parser
     * position.
     */
    public List<String> parseXmlString(XmlPullParser xpp) throws XmlPullParserException {
        List<String> parsedChangelog = new ArrayList<>();
        try {
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        String node = xpp.getName().trim().toLowerCase();
                        switch (node) {
                            case "feature":
                                try {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, then next() moves past it. It throws if the element
                                // contains child elements.
                                parsedChangelog.add(xpp.nextText());
                                } catch (Exception e) {
                                    Log.e("Error nextText", e.getMessage());
                                    throw e;
                                }
                                break;
                        }
                        break;
                }
                xpp.next();
            }
        } catch (Exception e) {
            Log.e("parseXmlString", e.getMessage());
            throw new XmlPullParserException(e.getMessage(), xpp, e);
        }
        return parsedChangelog;
    }
}
