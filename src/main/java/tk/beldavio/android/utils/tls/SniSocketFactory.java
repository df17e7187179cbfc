/*
 * SSLSocketFactory that builds its real factory on first use from an SSLContext initialized with
 * the single trust manager it was given. After each socket is created, it tries to set the TLS
 * Server Name Indication hostname by calling a setHostname(String) method through reflection.
 * Every createSocket and cipher-suite call goes through getDelegate, so the first of these
 * triggers context creation, and a failure there surfaces as RuntimeException.
 */
package tk.beldavio.android.utils.tls;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SniSocketFactory extends SSLSocketFactory {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.android.utils.tls.SNISSLSocketFactory");
    private SSLSocketFactory delegate;
    private X509TrustManager trustManager;

    public SniSocketFactory(X509TrustManager trustManager) {
        super();
        this.trustManager = trustManager;
    }

    /**
     * Tries the names in order and returns the first SSLContext the providers support; the last
     * exception is thrown only if all four names fail.
     */
    private SSLContext createContext() throws NoSuchAlgorithmException {
        NoSuchAlgorithmException toThrow = null;
        for (String name : new String[] { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS" }) {
            try {
                LOG.info("Trying: {}", name);
                return SSLContext.getInstance(name);
            } catch (NoSuchAlgorithmException e) {
                LOG.error("No such algorithm: {}", e.getMessage());
                toThrow = e;
            }
        }
        throw toThrow;
    }

    /**
     * Looks up a public setHostname(String) method on the socket's runtime class. Sockets without
     * it are returned unchanged with a warning; non-SSL sockets are returned unchanged without
     * one.
     */
    protected Socket enableSni(Socket socket, String hostname) {
        if (socket instanceof SSLSocket) {
            try {
                Method setHostnameMethod = socket.getClass().getMethod("setHostname",
                        String.class);
                // Needed because the implementing class may not be public, and invoking even a
                // public method through such a class's Method can otherwise raise
                // IllegalAccessException.
                setHostnameMethod.setAccessible(true);
                setHostnameMethod.invoke(socket, hostname);
            } catch (Exception e) {
                LOG.warn("Server Name Indication could not be used…");
            }
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {

        // Layers TLS over the existing socket s; host is the name used for SNI.
        Socket socket = getDelegate().createSocket(s, host, port, autoClose);
        return enableSni(socket, host);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return getDelegate().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return getDelegate().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = getDelegate().createSocket(host, port);
        return enableSni(socket, host);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = getDelegate().createSocket(host, port, localHost, localPort);
        return enableSni(socket, host);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = getDelegate().createSocket(host, port);
        // getHostName may perform a reverse DNS lookup when the address was created without a
        // name, and the SNI value is whatever that returns.
        return enableSni(socket, host.getHostName());
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = getDelegate().createSocket(address, port, localAddress, localPort);
        return enableSni(socket, address.getHostName());
    }

    /**
     * Builds the factory once and caches it in the delegate field.
     */
    protected SSLSocketFactory getDelegate() {
        if (delegate == null) {
            try {
                LOG.debug("Initializing SSL factory…");
                SSLContext context = createContext();
                // The given trust manager is the only one, so it alone decides which servers are
                // trusted.
                context.init(null, new X509TrustManager[]{trustManager}, new SecureRandom());
                delegate = context.getSocketFactory();
                LOG.debug("SSL factory could created…");
            } catch (Exception e) {
                LOG.error("SSL factory could not be created…", e);
                throw new RuntimeException(e);
            }
        }
        return delegate;
    }
}
