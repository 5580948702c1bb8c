/*
 * Wraps an X.509 certificate together with a caller-supplied alias and validity flag, and reads
 * display fields straight from the certificate. These fields are the signature algorithm, the
 * start and end of the validity period, and the public key size. getKeySize hands the
 * certificate's public key to the static getKeyLength, which can also be called on its own.
 */
package com.renritor.model.security.truststore;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Date;

public class CertDescriptor {
    private final boolean isValid;
    private final String alias;
    private final X509Certificate certificate;

    public CertDescriptor(String certName, X509Certificate certificate, boolean isValid) {
        this.isValid = isValid;
        this.alias = certName;
        this.certificate = certificate;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getAlias() {
        return alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public int getKeySize() {
        return getKeyLength(certificate.getPublicKey());
    }

    /**
     * Returns the signature algorithm name (for example SHA256withRSA), not the algorithm of the
     * public key.
     */
    public String getType(){
        return certificate.getSigAlgName();
    }

    public Date getExpiryDate() {
        return certificate.getNotAfter();
    }

    /**
     * Returns the notBefore date, which is the start of the certificate's validity period.
     */
    public Date getLastModifiedDate() {
        return certificate.getNotBefore();
    }

    /**
     * Measures key size in bits by key family. RSA uses the modulus length, so a 2048-bit modulus
     * gives 2048. EC uses the curve order length, or 0 when there are no parameters. DSA uses the
     * length of the prime P, or of Y when there are no parameters. A null key or any other key
     * type gives -1.
     */
    public static int getKeyLength(PublicKey pk) {
        int len = -1;
        if (pk instanceof RSAPublicKey rsapub) {
            len = rsapub.getModulus().bitLength();
        } else if (pk instanceof ECPublicKey ecpub) {
            ECParameterSpec spec = ecpub.getParams();
            if (spec != null) {
                len = spec.getOrder().bitLength();
            } else {
                len = 0;
            }
        } else if (pk instanceof DSAPublicKey dsapub) {
            if (dsapub.getParams() != null) {
                len = dsapub.getParams().getP().bitLength();
            } else {
                len = dsapub.getY().bitLength();
            }
        }
        return len;
    }
}
