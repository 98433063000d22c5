/*
 * Abstract base that holds a message's target URI and exposes it and its scheme; getScheme needs a
 * non-null URI.
 */
package com.solmenia.cipherdocs.protocols;

import java.net.URI;

public abstract class ProtocolMessage {

    private URI uri;

    public ProtocolMessage(URI uri) {
        this.uri = uri;
    }

    public final URI getURI() {
        return uri;
    }

    public final String getScheme() {
        return uri.getScheme();
    }

}
