/*
 * Runs a local HTTP proxy on the loopback interface that forwards this device's requests and
 * rewrites the answers to update queries so they offer a chosen firmware. The constructor or
 * setFirmware stores the firmware name, changelog link and type, and checkFirmwareType derives the
 * point-version flag from the type. accept() then blocks, handing each client socket to a
 * RequestHandler whose getHttpResponse hook replaces the query answer with JSON from
 * getAnswerEmui4 or getAnswerEmui5. stop() clears the loop flag and closes the socket so the
 * blocked accept() returns.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ProxyServer {
    protected ServerSocket server;
    protected ExecutorService executor;
    final String TAG = "ProxyServer";
    private String firmwareName;
    private String changelogLink;
    /**
     * Either 0 or 1, set only by checkFirmwareType and sent as the pointVersion field of the EMUI
     * 5 answer.
     */
    private int pointVersion = 0;
    private String packageType;
    private String firmwareType;
    /**
     * The accept loop runs while this is true; only stop() clears it.
     */
    private boolean serverWork = true;

    /**
     * The firmware fields must be set before checkFirmwareType, which reads firmwareType; a port
     * already in use makes the ServerSocket constructor throw, and the exception is rethrown.
     */
    public ProxyServer(int port, String changelogLink, String firmwareName, String firmwareType) throws IOException {
        this.firmwareName = firmwareName;
        this.changelogLink = changelogLink;
        this.firmwareType = firmwareType;

        checkFirmwareType();

        // A cached pool starts a thread per concurrent connection and reuses idle ones, so a slow
        // download does not block other requests.
        executor = Executors.newCachedThreadPool(); //threads

        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()); // the proxy is for this device's updater (127.0.0.1)
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            throw ex; // the caller learns that the proxy can't run
        }
    }

    /**
     * Lets the caller switch the offered firmware without restarting the proxy; the flags are
     * recomputed from the new type.
     */
    public void setFirmware(String changelogLink, String firmwareName, String firmwareType) {

        this.firmwareName = firmwareName;
        this.changelogLink = changelogLink;
        this.firmwareType = firmwareType;

        checkFirmwareType();
    }

    /**
     * Reads a string from the "rules" object of a JSON body, e.g. {"rules":{"PackageType":"full"}}
     * with name PackageType gives "full"; any parse error or missing key gives "", so callers can
     * call toLowerCase() on the result without a null check.
     */
    public String getContentValue(String content, String name) {

        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONObject upgradeRuleObj = jsonObject.getJSONObject("rules");
            return upgradeRuleObj.getString(name);
        } catch (Exception e) {
            return ""; // no rules or no such value: not an update check, the answer passes unchanged
        }

    }

    /**
     * Takes the version and base URL from the changelog link, e.g.
     * ".../v123/f1/full/filelist.xml": the last segment becomes changelog.xml, the fourth segment
     * from the end "v123" gives version "123", and removing "full/changelog.xml" leaves
     * ".../v123/f1/" as the url.
     */
    public String getAnswerEmui4() {

        String[] temp = changelogLink.split("/");
        // Overwrites the field; a repeated call stays consistent because the last segment is then
        // already changelog.xml.
        changelogLink = changelogLink.replace(temp[temp.length - 1], "changelog.xml");
        String version = temp[temp.length - 4];
        version = version.replace("v", "");
        String url = changelogLink.replace("full/changelog.xml", "");

        return String.format("{\"status\":\"0\",\"autoPollingCycle\":\"1\",\"components\":[{\"name\":\"%s\",\"version\":\"%s\",\"versionID\":\"%s\",\"description\":\"Firmware Finder\",\"ruleAttr\":\"\",\"createTime\":\"\",\"url\":\"%s\",\"reserveUrl\":\"update.dbankcdn.com\",\"versionType\":\"1\"}]}", firmwareName, firmwareName, version, url);
    }

    /**
     * Same derivation as getAnswerEmui4, with the pointVersion and checkEnd fields added to the
     * JSON.
     */
    public String getAnswerEmui5(int pointVersionAvailable, int checkEnd) {

        String[] temp = changelogLink.split("/");
        changelogLink = changelogLink.replace(temp[temp.length - 1], "changelog.xml");
        String version = temp[temp.length - 4];
        version = version.replace("v", "");
        String url = changelogLink.replace("full/changelog.xml", "");

        return String.format("{\"status\":\"0\",\"autoPollingCycle\":\"1\",\"components\":[{\"name\":\"%s\",\"version\":\"%s\",\"versionID\":\"%s\",\"description\":\"\",\"ruleAttr\":\"\",\"createTime\":\"\",\"url\":\"%s\",\"reserveUrl\":\"update.dbankcdn.com\",\"componentID\":1,\"versionType\":\"1\",\"pointVersion\":\"%s\"}],\"checkEnd\":\"%s\"}", firmwareName, firmwareName, version, url, pointVersionAvailable, checkEnd);
    }

    /**
     * Example: "OTA-MF-PV" lowercases to "ota-mf-pv", giving packageType "increment" and
     * pointVersion 1; a type matching neither list leaves packageType at its previous value.
     */
    private void checkFirmwareType() {
        pointVersion = 0; // setFirmware: a firmware without PV must not keep the last one's
        if (firmwareType.toLowerCase().equals("fullota") || firmwareType.toLowerCase().equals("fullota-mf") || firmwareType.toLowerCase().equals("fullota-pv") || firmwareType.toLowerCase().equals("fullota-mf-pv")) {
            packageType = "full";
        }
        if (firmwareType.toLowerCase().equals("ota") || firmwareType.toLowerCase().equals("ota-mf") || firmwareType.toLowerCase().equals("ota-pv") || firmwareType.toLowerCase().equals("ota-mf-pv")) {
            packageType = "increment";
        }
        // Checked separately from the lists, so any type containing "pv" sets the flag.
        if (firmwareType.toLowerCase().contains("pv")) {
            pointVersion = 1;
        }
    }

    /**
     * Blocks in server.accept(); after stop() closes the socket, accept throws, the exception is
     * ignored and the loop ends because serverWork is false.
     */
    public void accept() {
        while (serverWork) {
            try {
                executor.execute(new RequestHandler(server.accept()) {
                    @Override
                    public HttpResponse getHttpResponse(HttpResponse response) {

                        // Only query answers are replaced; everything else passes through
                        // unchanged, apart from the XML headers below.
                        if (response.url.contains("query.hicloud.com")) {
                            String content = response.getRequestBody();
                            if (content != null) {
                                // saleinfo such as "...EmotionUI_5.0..." selects the EMUI 5
                                // format; the answer is replaced only when PackageType is full or
                                // increment, and any other request body is forwarded as received.
                                if (getContentValue(content, "saleinfo").toLowerCase().contains("emotionui_5.0") || getContentValue(content, "saleinfo").toLowerCase().contains("emotionui_5.1") || getContentValue(content, "saleinfo").toLowerCase().contains("emotionui_8.0")) {
                                    if (getContentValue(content, "PackageType").toLowerCase().equals("full") || getContentValue(content, "PackageType").toLowerCase().equals("increment")) {
                                        String answer = getAnswerEmui5(pointVersion, 1);
                                        response.getHttpHeader().removeAll();
                                        response.getHttpHeader().setHeaderParam("Content-Type", "application/json; charset=utf-8").setHeaderParam("Date", Calendar.getInstance().getTime().toString())
                                                .setHeaderParam("Server", "openresty").setHeaderParam("Connection", "keep-alive");
                                        response.setResponseBody(answer);
                                    }
                                } else if (getContentValue(content, "saleinfo").toLowerCase().contains("emotionui_4.1")) {
                                    if (getContentValue(content, "PackageType").toLowerCase().equals("full") || getContentValue(content, "PackageType").toLowerCase().equals("increment")) {
                                        String answer = getAnswerEmui4();
                                        response.getHttpHeader().removeAll();
                                        response.getHttpHeader().setHeaderParam("Content-Type", "application/json; charset=utf-8").setHeaderParam("Date", Calendar.getInstance().getTime().toString())
                                                .setHeaderParam("Server", "openresty").setHeaderParam("Connection", "keep-alive");
                                        response.setResponseBody(answer);
                                    }
                                } else {
                                    // Versions not matched above receive the EMUI 4 format.
                                    if (getContentValue(content, "PackageType").toLowerCase().equals("full") || getContentValue(content, "PackageType").toLowerCase().equals("increment")) {
                                        String answer = getAnswerEmui4();
                                        response.getHttpHeader().removeAll();
                                        response.getHttpHeader().setHeaderParam("Content-Type", "application/json; charset=utf-8").setHeaderParam("Date", Calendar.getInstance().getTime().toString())
                                                .setHeaderParam("Server", "openresty").setHeaderParam("Connection", "keep-alive");
                                        response.setResponseBody(answer);
                                    }
                                }
                            } else {
                                // A query without a body (requestBody is set only for POST) gets a
                                // fixed text, which shows the proxy is reachable.
                                response.getHttpHeader().removeAll();
                                response.getHttpHeader().setHeaderParam("Content-Type", "application/json; charset=utf-8").setHeaderParam("Date", Calendar.getInstance().getTime().toString())
                                        .setHeaderParam("Server", "openresty").setHeaderParam("Connection", "keep-alive");
                                response.setResponseBody("Proxy work fine");
                            }
                        } else if (response.url.contains("update.hicloud.com") && response.url.contains(".xml")) {
                            // XML files from the update host keep their body; only the headers are
                            // replaced.
                            Calendar calendar = Calendar.getInstance();
                            response.getHttpHeader().removeAll();
                            response.getHttpHeader().setHeaderParam("Content-Type", "text/xml; charset=utf-8").setHeaderParam("Date", calendar.getTime().toString())
                                    .setHeaderParam("Server", "ECAcc (ama/8A8A)").setHeaderParam("Connection", "keep-alive").setHeaderParam("X-Cache", "HIT");
                        }
                        return response;
                    }

                    @Override
                    public HttpRequest getHttpRequest(HttpRequest request) {

                        return request;
                    }
                });
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The flag is cleared before the socket is closed so that the exception from the blocked
     * accept() ends the loop instead of starting another wait.
     */
    public void stop(){
        serverWork = false;
        if(executor != null)
            executor.shutdown();

        if(server != null) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
