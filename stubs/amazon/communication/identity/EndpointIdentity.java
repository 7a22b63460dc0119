/*
 * Stand-in for the communication library, which no registry serves: names the service endpoint
 * by its URL.
 */
package amazon.communication.identity;

public class EndpointIdentity {
    private final String mUrl;

    public EndpointIdentity(final String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
