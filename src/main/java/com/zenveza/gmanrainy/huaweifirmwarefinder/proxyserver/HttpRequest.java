/*
 * Sends one request on the remote stream: the header block first, then the body when there is one,
 * since the header must come before the body.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver;

import java.io.IOException;
import java.io.OutputStream;

public class HttpRequest {
    private OutputStream remoteOutputStream;
    private HttpHeader httpHeader;
    private String requestBody;

    public HttpRequest(OutputStream remoteOutputStream, HttpHeader httpHeader, String requestBody) {
        this.remoteOutputStream = remoteOutputStream;
        this.httpHeader = httpHeader;
        this.requestBody = requestBody;
    }

    public HttpRequest(OutputStream remoteOutputStream, HttpHeader httpHeader) {
        this(remoteOutputStream, httpHeader, null);
    }

    public void sendRequest() throws IOException {
        httpHeader.writeHeaderToOutputStream(remoteOutputStream);
        if (requestBody != null) {
            // RequestHandler read the body one byte per char: write it back the same way
            remoteOutputStream.write(requestBody.getBytes("ISO-8859-1"));
        }
        // The header write has already flushed; this flush pushes out the body bytes.
        remoteOutputStream.flush();
    }
}
