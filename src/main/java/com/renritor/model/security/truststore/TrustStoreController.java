/*
 * Contract for a trust store backend: list the certificates in a KeyStore, add certificates from a
 * file under an alias, remove one by alias, and open a store by type. The constants are preference
 * keys that select the trust store and switch its sources on or off.
 */
package com.renritor.model.security.truststore;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;

public interface TrustStoreController {
    String PREFERENCE_TRUST_STORE_ID = "security.truststore.id";
    String USE_DBEAVER_TRUSTSTORE = "security.truststore.custom";
    String USE_MAC_TRUSTSTORE = "security.truststore.keyChain";
    String LOAD_EXTENDED_CA = "security.truststore.load.extended.ca";

    List<CertDescriptor> getCertificates(KeyStore keyStore) throws DBException;

    void removeCertificate(String storeType, KeyStore keyStore, String alias) throws DBException;

    Collection<X509Certificate> addCertificates(String storeType, KeyStore keyStore, String alias, Path filePath) throws DBException;

    KeyStore getTrustStoreInstance(String storeType) throws DBException;

}
