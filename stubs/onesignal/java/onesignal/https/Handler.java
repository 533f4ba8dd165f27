// The test JVM's https (java.protocol.handler.pkgs=onesignal): this machine reaches OneSignal's API through its
// stand-in OneSignalApi on 127.0.0.1, and no other host.
package onesignal.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

import onesignal.OneSignalApi;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!"api.onesignal.com".equals(url.getHost())) {
            throw new UnknownHostException(url.getHost());
        }
        return new URL("http", "127.0.0.1", OneSignalApi.port(), url.getFile()).openConnection();
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
