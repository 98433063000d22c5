/*
 * Mutable holder for an outgoing request (target URI, operation name, content type and body),
 * served through the Request accessors.
 */
package com.solmenia.cipherdocs.protocols;

import java.net.URI;

public class RequestSpec implements Request {

    private URI uri;
    private String operation;
    private String contentType;
    private byte[] body;

    /**
     * Leaves URI, operation and content type null but starts with an empty body, so getBody
     * returns a zero-length array rather than null.
     */
    public RequestSpec() {
        this.uri = null;
        this.operation = null;
        this.contentType = null;
        this.body = new byte[0];
    }

    /**
     * Stores the body array as given without copying it, so later changes by the caller show
     * through getBody.
     */
    public RequestSpec(URI uri, String operation, String contentType, byte[] body) {
        this.uri = uri;
        this.operation = operation;
        this.contentType = contentType;
        this.body = body;
    }

    @Override
    public URI getURI() {
        return uri;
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
    public void setBody(byte[] newBody) {
        this.body = newBody;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RequestSpec:\n");
        sb.append("URI:").append("\t\t").append(this.uri.toASCIIString()).append("\n");
        sb.append("ContentType:").append("\t\t").append(this.contentType).append("\n");
        sb.append("Type:").append("\t\t").append(this.operation).append("\n");
        // A null body prints as empty text, and body bytes are decoded with the platform default
        // charset.
        sb.append("Body:").append("\t\t").append(this.body == null ? "" : new String(this.body)).append("\n");
        return sb.toString();
    }

    @Override
    public String getOperation() {
        return operation;
    }
}
