/*
 * Trust strategy for Apache HttpClient SSL setup that accepts every certificate chain.
 */
package com.evvino.daemon.client.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class AnyTrustStrategy implements TrustStrategy {

    @Override
    public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // Returning true skips any check of the chain and authType.
        return true;
    }

}
