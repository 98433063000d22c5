/*
 * Holds a reply's status, content type and body, tied either to the request it answers or, when
 * built without one, to a bare URI.
 */
package com.solmenia.cipherdocs.protocols;

import java.net.URI;

public class ResponseSpec implements Response {

    private Request request;
    private URI uri;
    private String contentType;
    private byte[] body;
    private int status;

    public ResponseSpec(Request request, int status, String contentType, byte[] body) {
        this.request = request;
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /**
     * Builds a response with no linked request, so status is 0 and the content type is the literal
     * "unknown".
     */
    public ResponseSpec(URI uri, byte[] body) {
        this.uri = uri;
        this.status = 0;
        this.contentType = "unknown";
        this.body = body;

    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public URI getURI() {
        // When a request is linked, its URI wins; otherwise the URI given to the second
        // constructor is returned.
        return request == null ? uri : request.getURI();
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public byte[] getBody() {
        return body;
    }
    
    @Override
    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return new String(body);
    }
}
