/*
 * Handles one client connection of the proxy: it reads the request line and headers, connects to
 * the host named in the Host header, forwards the request, then relays the response. run() calls
 * clientToProxy, proxyToRemote and remoteToClient in that order, and they share the parsed url,
 * headers, request body and sockets through fields. Subclasses change traffic by overriding
 * getHttpRequest and getHttpResponse; returning null from either suppresses sending. Large or
 * non-text responses are streamed straight through and never reach the response hook.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Scanner;
import java.util.StringTokenizer;

public class RequestHandler implements Runnable {
    protected Socket clientSocket;
    protected DataInputStream clientInputStream;
    protected OutputStream clientOutputStream;
    protected InputStream remoteInputStream;
    protected OutputStream remoteOutputStream;
    protected Socket remoteSocket;
    protected String httpVersion;
    /**
     * url is the request target as the client sent it; uri is the same target with the host part
     * removed by getUri.
     */
    protected String url;
    protected String uri;
    protected HttpHeader requestHttpHeader = new HttpHeader(1);
    protected HttpHeader responseHttpHeader = new HttpHeader(2);
    /**
     * Set only for POST requests and stays null otherwise, which ProxyServer uses to tell
     * body-less queries apart.
     */
    protected String requestBody;

    public RequestHandler(Socket clientSocket) {
        this.clientSocket = clientSocket;

    }

    /**
     * The three steps depend on each other's fields: proxyToRemote does nothing if no host header
     * was parsed, and remoteToClient does nothing if no remote socket was opened.
     */
    @Override
    public void run() {
        try {
        clientInputStream = new DataInputStream(clientSocket.getInputStream());
        clientOutputStream = clientSocket.getOutputStream();

            try {
            clientToProxy();
            proxyToRemote();
            remoteToClient();
            } finally {
            if (remoteOutputStream != null) {
                remoteOutputStream.close();
            }
            if (remoteInputStream != null) {
                remoteInputStream.close();
            }
            if (remoteSocket != null) {
                remoteSocket.close();
            }
            if (clientOutputStream != null) {
                clientOutputStream.close();
            }
            if (clientInputStream != null) {
                clientInputStream.close();
            }
            if (clientSocket != null)
                clientSocket.close();
            }
        } catch (IOException e) {
        }

    }

    private void clientToProxy() {

        try {
            String method = "";
            String requestLine = clientInputStream.readLine();
            if (requestLine != null) {
                StringTokenizer tokenizer = new StringTokenizer(requestLine);
                method = tokenizer.nextToken();
                this.url = tokenizer.nextToken();
                this.httpVersion = tokenizer.nextToken();
            }

            String headerLine;
            // Stops at the blank line ending the headers; keys are lowercased so the lowercase
            // lookups elsewhere match, and the value keeps everything after the first colon,
            // including its leading space.
            while ((headerLine = clientInputStream.readLine()) != null && headerLine.trim().length() != 0) {
                String headerKey = new StringTokenizer(headerLine).nextToken(":");
                String headerValue = headerLine.substring(headerLine.indexOf(':') + 1);
                this.requestHttpHeader.setHeaderParam(headerKey.toLowerCase(), headerValue);
            }

            stripUnwantedHeaders(this.requestHttpHeader);
            getUri();
            // HTTP/1.0 without keep-alive makes the remote server close the connection after one
            // response, which remoteToClient relies on when it reads the body to end of stream.
            this.requestHttpHeader.setRequest(method + " " + this.uri + " " + "HTTP/1.0");
        }
        catch (UnknownHostException e) {
        }
        catch (SocketException e) {
        }
        catch (IOException e) {
        }

    }

    private void proxyToRemote() {

        try {
            if (this.requestHttpHeader.getHeaderValue("host") == null) {
                return;
            }

            // Only GET and POST are forwarded; other methods get no remote connection and
            // therefore no response.
            if ((this.requestHttpHeader.isGetType() || this.requestHttpHeader.isPostType())) {
                String[] split = fixHost(requestHttpHeader.getHeaderValue("host"));
                if (split != null)
                    this.remoteSocket = new Socket(split[0], Integer.parseInt(split[1]));
                else
                    this.remoteSocket = new Socket(this.requestHttpHeader.getHeaderValue("host"), 80);
                this.remoteOutputStream = this.remoteSocket.getOutputStream();

                checkRemoteStreams();
                checkClientStreams();

                int contentLength;
                // The body is read only up to Content-Length because the client keeps its
                // connection open; a missing header means no body.
                if (this.requestHttpHeader.isPostType()) {
                    String contentLengthValue = this.requestHttpHeader.getHeaderValue("content-length");
                    if (contentLengthValue == null) {
                        contentLengthValue = "0"; // no Content-Length: the request has no body
                    }

                    contentLength = Integer.parseInt(contentLengthValue);
                    StringBuilder bodyBuilder = new StringBuilder();

                    for (int i = 0; i < contentLength; i++) {
                        int nextChar = this.clientInputStream.read();
                        if (nextChar < 0) {
                            break;
                        }
                        // Each byte becomes one char, so non-ASCII bodies are kept byte for byte
                        // rather than decoded.
                        bodyBuilder.append((char) nextChar);
                    }

                    this.requestBody = bodyBuilder.toString();
                    // The hook may rewrite or drop the request; null means nothing is sent to the
                    // remote.
                    HttpRequest postRequest = this.getHttpRequest(new HttpRequest(this.remoteOutputStream, this.requestHttpHeader, this.requestBody));
                    if (postRequest != null) {
                        postRequest.sendRequest();
                    }
                } else {
                    HttpRequest getRequest = this.getHttpRequest(new HttpRequest(this.remoteOutputStream, this.requestHttpHeader));
                    if (getRequest != null) {
                        getRequest.sendRequest();
                    }

                }
            }
        }
        catch (UnknownHostException e) {
        }
        catch (SocketException e) {
        }
        catch (IOException e) {
        }

    }


    /**
     * "h:8080" gives ["h", "8080"]; a host without a colon gives null and the caller uses port 80.
     */
    private String[] fixHost(String host) {

        boolean hasPort = host.contains(":");
        String split[] = null;
        if(hasPort){
            split = host.split(":");
        }
        return split;
    }

    private void remoteToClient() {

        try {
            if (this.remoteSocket == null) {
                return;
            }

            String headerLine;
            // DataInputStream has no buffer of its own, so after the headers are read the body
            // bytes are still on the socket stream that remoteInputStream reads next.
            DataInputStream headerStream = new DataInputStream(this.remoteSocket.getInputStream());
            this.responseHttpHeader.setRequest(headerStream.readLine());
            while ((headerLine = headerStream.readLine()) != null && headerLine.trim().length() != 0) {
                if (headerLine.contains(":")) {
                    // The limit of 2 splits only at the first colon, so "Date: 10:00" keeps
                    // "10:00" intact in the value.
                    String[] headerParts = headerLine.split(":", 2);
                    this.responseHttpHeader.setHeaderParam(headerParts[0], headerParts[1]);
                }
            }


            this.remoteInputStream = this.remoteSocket.getInputStream();
            // large or non-text responses are passed through without modification
            boolean passThrough = false;
            String contentLengthValue = this.responseHttpHeader.getHeaderValue("Content-Length");
            // Bodies over 1,000,000 bytes are not loaded into memory.
            if (contentLengthValue != null && Long.parseLong(contentLengthValue) > 1000000L) {
                passThrough = true;
            }

            if (!passThrough) {
                String contentType = this.responseHttpHeader.getContentType();
                // Only text, JSON and XML bodies are buffered for the hook; a response without
                // Content-Type is buffered too.
                if (contentType != null && !contentType.contains("text") && !contentType.contains("json") && !contentType.contains("xml")) {
                    passThrough = true;
                }
            }

            if (passThrough) {
                this.responseHttpHeader.writeHeaderToOutputStream(this.clientOutputStream);
                // The buffer is at least 8192 bytes, or larger if more is already available; the
                // copy runs until the remote closes the connection.
                byte[] buffer = new byte[Math.max(this.remoteInputStream.available(), 8192)];

                int read;
                while ((read = this.remoteInputStream.read(buffer)) > 0) {
                    this.clientOutputStream.write(buffer, 0, read);
                }
            } else {
                // The whole body is read as one string and passed to the hook together with the
                // original url and request body, so the hook can match on both.
                HttpResponse httpResponse = this.getHttpResponse(new HttpResponse(this.url, this.clientOutputStream, this.responseHttpHeader, convertStreamToString(this.remoteInputStream), this.requestBody));
                if (httpResponse != null) {
                    httpResponse.sendResponse();
                }

            }
        }
        catch (UnknownHostException e) {
        }
        catch (SocketException e) {
        }
        catch (IOException e) {
        }

    }


    static String convertStreamToString(InputStream stream) {
        // The \A delimiter makes the entire stream one token; an empty stream yields "".
        Scanner scanner = new Scanner(stream).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private void stripUnwantedHeaders(HttpHeader header) {
        if (header.containsHeaderKey("user-agent")) {
            header.removeHeaderKey("user-agent");
        }

        if (header.containsHeaderKey("referer")) {
            header.removeHeaderKey("referer");
        }

        if (header.containsHeaderKey("proxy-connection")) {
            header.removeHeaderKey("proxy-connection");
        }

        // A Connection header is dropped only when its value is keep-alive, matching the HTTP/1.0
        // request line set in clientToProxy.
        if (header.containsHeaderKey("connection") && header.getHeaderValue("connection").equalsIgnoreCase("keep-alive")) {
            header.removeHeaderKey("connection");
        }

    }

    /**
     * Gets the client streams again when the socket reports a side as shut down.
     */
    private void checkClientStreams() {

        try {
            if (this.clientSocket.isOutputShutdown()) {
                this.clientOutputStream = this.clientSocket.getOutputStream();
            }

            if (this.clientSocket.isInputShutdown()) {
                this.clientInputStream = new DataInputStream(this.clientSocket.getInputStream());
            }
        }
        catch (IOException e) {
        }

    }

    private void checkRemoteStreams() {

        try {
            if (this.remoteSocket.isOutputShutdown()) {
                this.remoteOutputStream = this.remoteSocket.getOutputStream();
            }

            if (this.remoteSocket.isInputShutdown()) {
                this.remoteInputStream = new DataInputStream(this.remoteSocket.getInputStream());
            }

        }
        catch (UnknownHostException e) {
        }
        catch (SocketException e) {
        }
        catch (IOException e) {
        }


    }

    private void getUri() {
        if (this.requestHttpHeader.containsHeaderKey("host")) {
            int hostIndex = this.url.indexOf(this.requestHttpHeader.getHeaderValue("host"));
            if (hostIndex < 0) {
                this.uri = this.url;
            } else {
                this.uri = this.url.substring(hostIndex + this.requestHttpHeader.getHeaderValue("host").length());
            }
        }

    }

    /**
     * Hook for subclasses; the default forwards the request unchanged.
     */
    public HttpRequest getHttpRequest(HttpRequest request) {
        return request;
    }

    /**
     * Hook for subclasses; the default relays the response unchanged.
     */
    public HttpResponse getHttpResponse(HttpResponse response) {
        return response;
    }
}
