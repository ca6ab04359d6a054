/*
 * Holds the firmware entries fetched for one model and answers lookups on them. loadFirmwareList
 * requests a JSON document for the model and turns each element of its "firmwares" array into a
 * FirmwareEnum appended to the shared list. It records success or failure in two flags that
 * callers read afterwards. The index getters and the full-OTA filters read that same list, so they
 * see entries only after a load has run. Two static helpers build a pull parser over a string and
 * collect file paths from elements with a given tag.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.util.Log;

import com.zenveza.gmanrainy.huaweifirmwarefinder.enums.FirmwareEnum;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Firmwares {
    /**
     * Shared by every accessor; only loadFirmwareList appends to it and only clear empties it, so
     * loading twice without clear keeps both sets of entries.
     */
    private List<FirmwareEnum> firmwareList = new ArrayList<>();
    private String model = "";
    /**
     * Set only after every element of a response has parsed, and put back to false if parsing
     * throws.
     */
    private boolean firmwaresListLoaded = false;
    /**
     * Set when the response is null or parsing throws; no code here sets it back to false.
     */
    private boolean firmwaresListLoadingError = false;

    public Firmwares(String model) {
        this.model = model;
        initialize();
    }

    private void initialize() {

    }

    public void clear() {
        firmwareList.clear();
    }

    public void loadFirmwareList() {
        // The model is appended unencoded as the value of the model_json query parameter.
        final String FIRMWARE_API_HOST = "http://firmware-host.example/projects/hwff/info/ff_get_data_android.php?model_json=";

        String response = NetworkHelper.getContentFromUrl(FIRMWARE_API_HOST + model);

        // A null response counts as a failed request, and the loaded flag keeps its previous
        // value.
        if (response == null) {
            firmwaresListLoadingError = true;
            return;
        }

        try {

            JSONArray jArray = new JSONObject(response).getJSONArray("firmwares");

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);

                // size and versionId arrive as strings and are parsed here. A non-numeric value
                // throws, the catch below handles it, and entries added for earlier elements stay
                // in the list.
                firmwareList.add(new FirmwareEnum(
                        jsonObject.getString("firmware"),
                        jsonObject.getString("type"),
                        jsonObject.getString("changelog_link"),
                        jsonObject.getString("filelist_link"),
                        Long.parseLong(jsonObject.getString("size")),
                        jsonObject.getString("date"),
                        Integer.parseInt(jsonObject.getString("versionId"))
                ));
            }
            firmwaresListLoaded = true;
        } catch (Exception e) {
            Log.i("loadFirmwareList()", e.getMessage());
            firmwaresListLoaded = false;
            firmwaresListLoadingError = true;
        }
    }

    public boolean isFirmwaresListLoaded() {
        return firmwaresListLoaded;
    }

    public boolean isFirmwaresListLoadingError() {
        return firmwaresListLoadingError;
    }

    public String getChangelogLink(int index) {
        // A negative or past-the-end index gives null instead of throwing; with 3 entries, index 3
        // returns null.
        if (index > -1 && firmwareList != null && index < firmwareList.size())
            return firmwareList.get(index).changelog_link;
        else return null;
    }

    public String getFilelistLink(int index) {
        if (index > -1 && firmwareList != null && index < firmwareList.size())
            return firmwareList.get(index).filelist_link;
        else return null;
    }

    /**
     * The string is encoded to UTF-8 bytes and the parser is told the same encoding, so non-ASCII
     * text reads back unchanged.
     */
    public static XmlPullParser prepareXpp(String response) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        return xpp;
    }


    /**
     * Walks events from the parser's current position to END_DOCUMENT. For each start tag matching
     * tag_name, ignoring case, it records the package attribute, with subpath and a slash in front
     * when subpath is non-empty: subpath "a/b" and package "x.zip" give "a/b/x.zip". An exception
     * stops the walk, and the paths gathered so far are returned.
     */
    public static List<String> parseXmlStringMultifile(XmlPullParser xpp, String tag_name) throws XmlPullParserException {

        List<String> files = new ArrayList<>();
        try {
            String tag;
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                tag = xpp.getName();

                // getName is null for text events; the START_TAG test runs first, so
                // equalsIgnoreCase is reached only for start tags.
                if (xpp.getEventType() == XmlPullParser.START_TAG && tag.equalsIgnoreCase(tag_name)) {
                    String subpath = xpp.getAttributeValue(null, "subpath");
                    if (subpath.equals("")) {
                        files.add(xpp.getAttributeValue(null, "package"));
                    } else {
                        subpath += "/" + xpp.getAttributeValue(null, "package");
                        files.add(subpath);
                    }
                }
                xpp.next();
            }
        } catch (Exception x) {
            Log.e("parseXmlString", x.getMessage());
        }

        return files;
    }

    public FirmwareEnum getFirmwareEnum(int index) {
        // Unlike the link getters, this checks no bounds and throws on an out-of-range index.
        return firmwareList.get(index);
    }

    public List<FirmwareEnum> getFirmwaresList() {
        // Returns the live list, so a caller's changes to it change this object.
        return firmwareList;
    }

    /**
     * Gives the same number as getFullOTAFirmwareList().size() without building a list.
     */
    public int getFullOTACount() {
        int count = 0;
        for (FirmwareEnum firmwares : firmwareList) {
            if (firmwares.isFullOTA()) {
                count++;
            }
        }
        return count;
    }

    public List<FirmwareEnum> getFullOTAFirmwareList() {
        List<FirmwareEnum> list = new ArrayList<>();
        for (FirmwareEnum firmwares : firmwareList) {
            if (firmwares.isFullOTA()) {
                list.add(firmwares);
            }
        }
        return list;
    }

    public int getFirmwaresCount() {
        return firmwareList.size();
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

}
