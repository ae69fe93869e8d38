// Stand-in for the outside library org.interlaken.common.
package org.interlaken.common.net;

import org.apache.http.HttpRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class CommonHttpClient extends DefaultHttpClient {
    public void setTimeouts(int connectMs, int socketMs) {
        HttpConnectionParams.setConnectionTimeout(getParams(), connectMs);
        HttpConnectionParams.setSoTimeout(getParams(), socketMs);
    }

    /** Left as the client's defaults; nothing is added to the request. */
    public void prepareRequest(HttpRequest request) {
    }

    public void release() {
        getConnectionManager().shutdown();
    }
}
