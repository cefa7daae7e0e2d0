package com.callemex.toolbox.dealer.model.okta;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Key manager that always presents the certificate of one alias for TLS client authentication,
 * and hands every other call to the key manager it wraps.
 */
public class AliasSelectorKeyManager extends X509ExtendedKeyManager {

    private final X509KeyManager sourceKeyManager;

    private final String alias;

    /**
     * @param keyManager the wrapped key manager
     * @param alias      the alias always chosen for the client side
     */
    public AliasSelectorKeyManager(X509KeyManager keyManager, String alias) {
        this.sourceKeyManager = keyManager;
        this.alias = alias;
    }

    /**
     * Always the given alias.
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // Key types and issuers are ignored: the alias is returned even if its key is not what the
        // server asks for.
        return alias;
    }

    /**
     * Always the given alias.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        // Without this override, X509ExtendedKeyManager returns null for engines and no client
        // certificate is sent.
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return sourceKeyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The chosen alias is looked up here too, so the wrapped key store must hold a chain and a
        // key for it.
        return sourceKeyManager.getCertificateChain(alias);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return sourceKeyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return sourceKeyManager.getPrivateKey(alias);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return sourceKeyManager.getServerAliases(keyType, issuers);
    }
}
