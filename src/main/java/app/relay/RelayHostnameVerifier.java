package app.relay;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * This verifier adds a host-suffix allow-list ahead of browser-compatible certificate checks. Kind
 * 0 allows one suffix, and every other kind allows five.
 */
public final class RelayHostnameVerifier implements X509HostnameVerifier {

    public final int kind;

    private static final X509HostnameVerifier CERT_VERIFIER = new BrowserCompatHostnameVerifier();

    public RelayHostnameVerifier(int kind) { this.kind = kind; }

    @Override
    public boolean verify(String host, SSLSession session) {
        switch (kind) {
            case 0:
                // The suffix check happens first, so certificate checks run only for listed hosts.
                // The match is a plain endsWith with no dot boundary.
                return host.endsWith("service.example")
                    && CERT_VERIFIER.verify(host, session);
            default:
                return (host.endsWith("alpha.example")
                    || host.endsWith("beta.example")
                    || host.endsWith("gamma.example")
                    || host.endsWith("delta.example")
                    || host.endsWith("epsilon.example"))
                    && CERT_VERIFIER.verify(host, session);
        }
    }

    @Override
    public void verify(String host, SSLSocket socket) throws IOException {
        switch (kind) {
            case 0: {
                if (host.endsWith("service.example")) {
                    CERT_VERIFIER.verify(host, socket);
                    return;
                }
                // For an unlisted host this overload throws IOException, while the certificate
                // overloads below throw SSLException.
                throw new IOException();
            }
            default: {
                if (host.endsWith("alpha.example")
                        || host.endsWith("beta.example")
                        || host.endsWith("gamma.example")
                        || host.endsWith("delta.example")
                        || host.endsWith("epsilon.example")) {
                    CERT_VERIFIER.verify(host, socket);
                    return;
                }
                throw new IOException();
            }
        }
    }

    @Override
    public void verify(String host, X509Certificate cert) throws SSLException {
        switch (kind) {
            case 0: {
                if (host.endsWith("service.example")) {
                    CERT_VERIFIER.verify(host, cert);
                    return;
                }
                throw new SSLException("verify error");
            }
            default: {
                if (host.endsWith("alpha.example")
                        || host.endsWith("beta.example")
                        || host.endsWith("gamma.example")
                        || host.endsWith("delta.example")
                        || host.endsWith("epsilon.example")) {
                    CERT_VERIFIER.verify(host, cert);
                    return;
                }
                throw new SSLException("verify error");
            }
        }
    }

    @Override
    public void verify(String host, String[] cns, String[] altNames) throws SSLException {
        switch (kind) {
            case 0: {
                if (host.endsWith("service.example")) {
                    CERT_VERIFIER.verify(host, cns, altNames);
                    return;
                }
                throw new SSLException("verify error");
            }
            default: {
                if (host.endsWith("alpha.example")
                        || host.endsWith("beta.example")
                        || host.endsWith("gamma.example")
                        || host.endsWith("delta.example")
                        || host.endsWith("epsilon.example")) {
                    CERT_VERIFIER.verify(host, cns, altNames);
                    return;
                }
                throw new SSLException("verify error");
            }
        }
    }
}
