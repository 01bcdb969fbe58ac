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

    private static boolean matchesSuffix(String host, String suffix) {
        return host.equals(suffix) || host.endsWith("." + suffix);
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        switch (kind) {
            case 0:
                // The suffix check happens first, so certificate checks run only for listed hosts.
                // The match requires the whole name or a dot boundary before the suffix.
                return matchesSuffix(host, "service.example")
                    && CERT_VERIFIER.verify(host, session);
            default:
                return (matchesSuffix(host, "alpha.example")
                    || matchesSuffix(host, "beta.example")
                    || matchesSuffix(host, "gamma.example")
                    || matchesSuffix(host, "delta.example")
                    || matchesSuffix(host, "epsilon.example"))
                    && CERT_VERIFIER.verify(host, session);
        }
    }

    @Override
    public void verify(String host, SSLSocket socket) throws IOException {
        switch (kind) {
            case 0: {
                if (matchesSuffix(host, "service.example")) {
                    CERT_VERIFIER.verify(host, socket);
                    return;
                }
                // For an unlisted host this overload throws IOException, while the certificate
                // overloads below throw SSLException.
                throw new IOException();
            }
            default: {
                if (matchesSuffix(host, "alpha.example")
                        || matchesSuffix(host, "beta.example")
                        || matchesSuffix(host, "gamma.example")
                        || matchesSuffix(host, "delta.example")
                        || matchesSuffix(host, "epsilon.example")) {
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
                if (matchesSuffix(host, "service.example")) {
                    CERT_VERIFIER.verify(host, cert);
                    return;
                }
                throw new SSLException("verify error");
            }
            default: {
                if (matchesSuffix(host, "alpha.example")
                        || matchesSuffix(host, "beta.example")
                        || matchesSuffix(host, "gamma.example")
                        || matchesSuffix(host, "delta.example")
                        || matchesSuffix(host, "epsilon.example")) {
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
                if (matchesSuffix(host, "service.example")) {
                    CERT_VERIFIER.verify(host, cns, altNames);
                    return;
                }
                throw new SSLException("verify error");
            }
            default: {
                if (matchesSuffix(host, "alpha.example")
                        || matchesSuffix(host, "beta.example")
                        || matchesSuffix(host, "gamma.example")
                        || matchesSuffix(host, "delta.example")
                        || matchesSuffix(host, "epsilon.example")) {
                    CERT_VERIFIER.verify(host, cns, altNames);
                    return;
                }
                throw new SSLException("verify error");
            }
        }
    }
}
