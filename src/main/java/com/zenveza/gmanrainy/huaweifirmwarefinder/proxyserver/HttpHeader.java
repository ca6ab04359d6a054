/*
 * Holds the first line and the header fields of one HTTP message and writes them out as a raw
 * header block. Field names keep the spelling and order of their first insertion, while every
 * lookup, replacement and removal matches names case-insensitively through findKey. The method is
 * read from the first word of the stored line, so the GET and POST checks only make sense for a
 * request line.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeader {
    private String request; // request line (type 1) or status line (type 2)
    private LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    /**
     * Any type other than 2 leaves the first line null until setRequest is called.
     */
    public HttpHeader(int type) { // 1 = request, 2 = response
        if (type == 2) {
            // until RequestHandler sets the status line of the remote answer
            request = "HTTP/1.1 200 OK";
        }
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public HttpHeader setHeaderParam(String key, String value) {
        String existingKey = findKey(key);
        // Setting "content-length" after "Content-Length" overwrites the value but keeps the first
        // spelling and position; values are trimmed, so " 42 " is stored as "42".
        headers.put(existingKey != null ? existingKey : key, value.trim());
        return this;
    }

    public String getHeaderValue(String key) {
        String existingKey = findKey(key);
        return existingKey != null ? headers.get(existingKey) : null;
    }

    public boolean containsHeaderKey(String key) {
        return findKey(key) != null;
    }

    public void removeHeaderKey(String key) {
        String existingKey = findKey(key);
        if (existingKey != null)
            headers.remove(existingKey);
    }

    public void removeAll() {
        headers.clear();
    }

    public boolean isGetType() {
        return getMethod().equals("GET");
    }

    public boolean isPostType() {
        return getMethod().equals("POST");
    }

    public String getContentType() {
        return getHeaderValue("Content-Type");
    }

    public void writeHeaderToOutputStream(OutputStream outputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Every line ends in CRLF, and the extra blank line marks the end of the header block.
        builder.append(request).append("\r\n");
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        builder.append("\r\n");
        // ISO-8859-1 writes each char from 0 to 255 as exactly one byte.
        outputStream.write(builder.toString().getBytes("ISO-8859-1"));
        outputStream.flush();
    }

    private String getMethod() {
        if (request == null)
            return "";
        int space = request.indexOf(' ');
        // "GET /a HTTP/1.1" gives "GET"; a line without a space is returned whole. The comparison
        // is case-sensitive, so "get" is not GET.
        return space < 0 ? request : request.substring(0, space);
    }

    /**
     * Returns the stored spelling, so callers change the existing entry instead of adding a second
     * one that differs only in case.
     */
    private String findKey(String key) {
        for (String headerKey : headers.keySet()) {
            if (headerKey.equalsIgnoreCase(key))
                return headerKey;
        }
        return null;
    }
}
