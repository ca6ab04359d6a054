/*
 * Shows a firmware changelog in the language picked from a spinner. onCreate reads the changelog
 * URL from the intent, then a worker thread downloads the XML and parses it into one ChangelogEnum
 * per language element. The worker fills the spinner with the language names and preselects the
 * first name that contains the current locale string. A selection, by the user or by that
 * preselection, looks up the matching entry in changelogEnumList and shows its text. Every view
 * change made from the worker thread goes through View.post, so it runs on the UI thread.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.enums.ChangelogEnum;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FirmwareChangelogActivity extends AppCompatActivity {
    private TextView firmware_chagelog_textview;
    private Spinner firmware_changelog_language_spinner;
    private String changelogLink;
    /**
     * Replaced whole by the worker thread and read by the spinner listener on the UI thread. It
     * starts empty, so a selection made before loading finishes shows nothing.
     */
    private List<ChangelogEnum> changelogEnumList = new ArrayList<>();
    private String currentLanguage;

    private void initViews() {
        changelogLink = getIntent().getStringExtra("FIRMWARE_CHANGELOG_LINK");

        firmware_chagelog_textview = findViewById(R.id.firmware_chagelog_textview);
        firmware_changelog_language_spinner = findViewById(R.id.firmware_changelog_language_spinner);

        firmware_changelog_language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's text is a language name added by loadChangelog, used as the
                // lookup key.
                setChangelogByLang(firmware_changelog_language_spinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void getCurrentLanguage() {
        // Stored for the worker thread, which compares language names against it.
        this.currentLanguage = LocaleHelper.getLocaleForSet(getContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_changelog);
        setTitle("Changelog");
        getSupportActionBar().setElevation(0);

        // initViews must run first so changelogLink and the spinner exist. getCurrentLanguage must
        // come before loadChangelog because the worker reads currentLanguage.
        initViews();
        getCurrentLanguage();
        loadChangelog();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale so the activity's resources use that
        // language from the start.
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }

    private void loadChangelog() {
        // Runs off the UI thread. A null or empty response ends it silently and leaves the spinner
        // empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = NetworkHelper.getContentFromUrl(changelogLink);
                    if (response == null) {
                        return;
                    }

                    if (response.isEmpty()) {
                        return;
                    }


                    changelogEnumList = xmlChangelogParser(response);
                    // The adapter is filled on the worker thread before the spinner receives it,
                    // so setAdapter gets the full list at once.
                    final ArrayAdapter<String> langArrayAdapter = new ArrayAdapter<>(getContext(),
                            R.layout.simple_spinner_item);

                    for (ChangelogEnum changelogEnum : changelogEnumList) {
                        langArrayAdapter.add(changelogEnum.language);
                    }

                    firmware_changelog_language_spinner.post(new Runnable() {
                        @Override
                        public void run() {
                            firmware_changelog_language_spinner.setAdapter(langArrayAdapter);
                        }
                    });

                    // Picks the first name containing the locale string, ignoring case. With
                    // entries "zh-cn" and "en-us" and locale "en", index 1 is selected. If nothing
                    // matches, the spinner keeps its default first item, which still fires the
                    // listener.
                    for (int i = 0; i < langArrayAdapter.getCount(); i++) {
                        String lang = langArrayAdapter.getItem(i);
                        if (lang.toLowerCase().contains(currentLanguage.toLowerCase())) {
                            final int finalI = i;
                            // through the spinner's queue, after setAdapter (its post waits while the screen is not yet attached)
                            firmware_changelog_language_spinner.post(new Runnable() {
                                @Override
                                public void run() {
                                    firmware_changelog_language_spinner.setSelection(finalI);
                                }
                            });
                            // Stops at the first match so no later language overrides the
                            // selection.
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.e("loadChangelog", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Expects language elements, each with a name attribute, directly under the root. Within each,
     * every features child adds its optional module attribute on its own line, then the text of
     * each feature child, one per line. For example, <language name="en"><features
     * module="Cam"><feature>A</feature><feature>B</feature></features></language> yields ("en",
     * "Cam\nA\nB\n"). A parse failure returns the languages built before it.
     */
    private List<ChangelogEnum> xmlChangelogParser(String response) {
        List<ChangelogEnum> list = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it, to block external entities
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(
                    new InputSource(new ByteArrayInputStream(response.getBytes("utf-8"))));

            NodeList rootNode = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < rootNode.getLength(); i++) {
                Node current = rootNode.item(i);
                String name = current.getNodeName();
                if (name != null && name.equalsIgnoreCase("language")) {
                    // The name attribute is required: without it getNamedItem returns null, the
                    // outer catch ends the parse, and earlier languages are kept.
                    String lang_name = current.getAttributes().getNamedItem("name").getNodeValue();

                    StringBuilder changelog_text = new StringBuilder();
                    NodeList languageNode = current.getChildNodes();
                    for (int t = 0; t < languageNode.getLength(); t++) {
                        Node languageNodeChild = languageNode.item(t);
                        String restNodeName = languageNodeChild.getNodeName();

                        if (restNodeName != null && restNodeName.equalsIgnoreCase("features")) {
                            String module_name = "";
                            NamedNodeMap namedNodeMap = languageNodeChild.getAttributes();
                            if (namedNodeMap.getLength() > 0) {
                                // A features element with attributes but no module still works,
                                // because the exception is swallowed and module_name stays empty.
                                try {
                                    module_name = namedNodeMap.getNamedItem("module").getNodeValue()+"\n";
                                } catch (Exception x) {
                                }
                            }
                            changelog_text.append(module_name);

                            NodeList currentNodeChild = languageNodeChild.getChildNodes();
                            for (int x = 0; x < currentNodeChild.getLength(); x++) {
                                Node currentNodeChildFeatureNode = currentNodeChild.item(x);
                                String currentNodeChildFeatureNodeName = currentNodeChildFeatureNode.getNodeName();

                                if (currentNodeChildFeatureNodeName != null && currentNodeChildFeatureNodeName.equalsIgnoreCase("feature")) {
                                    // getTextContent joins all text nested inside the feature,
                                    // including text of child elements.
                                    changelog_text.append(currentNodeChildFeatureNode.getTextContent() + "\n");
                                }

                            }
                        }
                    }
                    list.add(new ChangelogEnum(lang_name, changelog_text.toString()));
                }
            }

        } catch (Exception e) {
            Log.e("xmlDocumentParser", e.getMessage());
        }
        return list;
    }

    private void setChangelogByLang(String lang) {
        for (final ChangelogEnum changelogEnum : changelogEnumList) {
            // Matched ignoring case; the loop stops at the first entry with that language, so a
            // duplicate name later in the list is never shown.
            if (lang.equalsIgnoreCase(changelogEnum.language)) {
                firmware_chagelog_textview.post(new Runnable() {
                    @Override
                    public void run() {
                        firmware_chagelog_textview.setText(changelogEnum.changelog);
                    }
                });
                break;
            }
        }
    }

    private Context getContext() {
        // Returns the activity so anonymous inner classes can pass it where a Context is needed.
        return FirmwareChangelogActivity.this;
    }


}
