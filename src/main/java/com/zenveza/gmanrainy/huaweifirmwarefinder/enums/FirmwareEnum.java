package com.zenveza.gmanrainy.huaweifirmwarefinder.enums;

import android.util.Log;

import com.zenveza.gmanrainy.huaweifirmwarefinder.Firmwares;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One firmware of the server's list.
 */
public class FirmwareEnum {
    /**
     * The file list XML names each file by an element of this tag with the attributes subpath
     * ("" for the folder of the file list itself), package (the file name) and md5.
     */
    public static final String FILELIST_TAG = "vendorInfo";

    public String firmware;
    public String type;
    public String changelog_link;
    public String filelist_link;
    public long full_size;
    public String date;
    public int versionId;

    public FirmwareEnum(String firmware, String type, String changelog_link, String filelist_link, long full_size, String date, int versionId) {
        this.firmware = firmware;
        this.type = type;
        this.changelog_link = changelog_link;
        this.filelist_link = filelist_link;
        this.full_size = full_size;
        this.date = date;
        this.versionId = versionId;
    }

    /**
     * A full package ("FullOTA-MF", ...), not an incremental one ("OTA-MF").
     */
    public boolean isFullOTA() {
        return type.toLowerCase().contains("fullota");
    }

    /**
     * Downloads the file list (network: call it off the UI thread). A failure gives the files
     * read so far, possibly none.
     */
    public List<FirmwareLinksEnum> getUpdateFilesList() {
        List<FirmwareLinksEnum> links = new ArrayList<>();
        String folder = filelist_link.substring(0, filelist_link.lastIndexOf('/'));
        try {
            String response = NetworkHelper.getContentFromUrl(filelist_link);
            if (response == null)
                return links;

            // each path is "package" or "subpath/package"
            for (String path : Firmwares.parseXmlStringMultifile(Firmwares.prepareXpp(response), FILELIST_TAG)) {
                String subpath = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
                links.add(new FirmwareLinksEnum(subpath, folder + "/" + path));
            }
        } catch (Exception e) {
            Log.e("getUpdateFilesList", e.toString());
        }
        return links;
    }

    /**
     * One file of the firmware: its subpath in the file list and its full link.
     */
    public static class FirmwareLinksEnum {
        public String subpath;
        public String update_link;

        public FirmwareLinksEnum(String subpath, String update_link) {
            this.subpath = subpath;
            this.update_link = update_link;
        }
    }
}
