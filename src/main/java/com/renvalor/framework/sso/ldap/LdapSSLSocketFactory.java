/*
 * Forwards every createSocket overload unchanged to the JVM's default SSL socket factory, so
 * JNDI's LDAP connections over ldaps get TLS sockets with default settings.
 */
package com.renvalor.framework.sso.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory JNDI uses for ldaps:// (named by class in java.naming.ldap.factory.socket, so it
 * must offer a static getDefault()). It opens TLS sockets trusted by the JVM's trust store.
 */
public class LdapSSLSocketFactory extends SocketFactory {
    /**
     * Each instance takes the default factory when it is created. getDefault hands out a new
     * wrapper on every call.
     */
    private final SocketFactory delegate = SSLSocketFactory.getDefault();

    public static SocketFactory getDefault() {
        return new LdapSSLSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
