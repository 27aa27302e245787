/*
 * Holds the four connection values every request bean inherits: the service address, the token
 * scope, and the client id and secret; it stores them as given and checks none of them.
 */
package com.garnedor.msg.model;

/**
 * Server and client credentials of a call; an empty value falls back to msg_push.setting.
 */
public abstract class BaseMsgBean {
    private String server;
    private String scope;
    private String clientId;
    private String clientSecret;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
