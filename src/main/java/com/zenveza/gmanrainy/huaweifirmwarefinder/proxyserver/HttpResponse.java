/*
 * Carries a response back to the client together with its URL and the request body, so code
 * handling it can inspect both and replace the body with setResponseBody before sendResponse
 * writes it.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver;

import java.io.IOException;
import java.io.OutputStream;

public class HttpResponse {
    public String url;
    private OutputStream clientOutputStream;
    private HttpHeader httpHeader;
    private String responseBody;
    private String requestBody;

    public HttpResponse(String url, OutputStream clientOutputStream, HttpHeader httpHeader, String responseBody, String requestBody) {
        this.url = url;
        this.clientOutputStream = clientOutputStream;
        this.httpHeader = httpHeader;
        this.responseBody = responseBody;
        this.requestBody = requestBody;
    }

    public HttpHeader getHttpHeader() {
        return httpHeader;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void sendResponse() throws IOException {
        // Content-Length counts UTF-8 bytes, not chars, so "é" adds 2. It replaces any length from
        // the remote answer, which keeps the header right after the body is rewritten.
        byte[] body = responseBody.getBytes("UTF-8");
        httpHeader.setHeaderParam("Content-Length", String.valueOf(body.length));
        httpHeader.writeHeaderToOutputStream(clientOutputStream);
        clientOutputStream.write(body);
        clientOutputStream.flush();
    }
}
