package stubserver;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Stand-in for name resolution of the SDKs' ".example" hosts: the setting that points the
 * product's https URLs at {@link ReplacementServer}. Registered in
 * META-INF/services/java.net.spi.URLStreamHandlerProvider, so the JDK asks it for the "https"
 * handler of the whole JVM while the stubs are on the class path.
 * <p>
 * The JDK caches that handler after the first lookup, so this provider always supplies it and
 * decides per connection: while the system property "stub.server.address" is set, an https URL
 * whose host ends with ".example" opens {@code http://<address><path>?<query>} (a plain
 * {@link java.net.HttpURLConnection}, no proxy). Any other https URL, or any URL while the property
 * is unset (the server stopped), fails with an {@link UnknownHostException}: this JVM cannot
 * reach real https hosts, and nothing pretends to be the server when it is not running.
 */
public class ExampleHostsProvider extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equalsIgnoreCase(protocol) ? new Handler() : null;
    }

    static final class Handler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            String address = System.getProperty(ReplacementServer.ADDRESS_PROPERTY);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            if (address == null || address.isEmpty() || !host.endsWith(".example")) {
                throw new UnknownHostException(u.getHost() + ": https in this JVM reaches only the"
                        + " replacement server, for .example hosts while stub.server.address is set"
                        + " (now " + address + ")");
            }
            return new URL("http://" + address + u.getFile()).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
