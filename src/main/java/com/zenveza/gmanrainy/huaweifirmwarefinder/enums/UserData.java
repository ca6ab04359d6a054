package com.zenveza.gmanrainy.huaweifirmwarefinder.enums;

import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data kept for the whole run of the app: the server's models list.
 */
public class UserData {
    private static volatile List<String> modelsList = new ArrayList<>();

    /**
     * Network access: call it off the UI thread. A failed load leaves an empty list.
     */
    public static void loadModelsList() {
        modelsList = Utils.getListFromLink("http://ff-server.example/projects/hwff/models.list");
    }

    public static List<String> getModelsList() {
        return modelsList;
    }
}
