package com.weltedex.common.tool.mqtool;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * RabbitMQ 连接: a factory for one server and user; the caller keeps the connection and reopens it itself
 * when it is closed, so the client's own automatic recovery is off.
 */
public class MQConnection {

    private final ConnectionFactory factory = new ConnectionFactory();

    /**
     * No connection is opened here; a bad host or login shows only at getConnection.
     */
    public static MQConnection init(String ip, int port, String userName, String password) {
        MQConnection mqConnection = new MQConnection();
        mqConnection.factory.setHost(ip);
        mqConnection.factory.setPort(port);
        mqConnection.factory.setUsername(userName);
        mqConnection.factory.setPassword(password);
        mqConnection.factory.setAutomaticRecoveryEnabled(false);
        return mqConnection;
    }

    /**
     * A new connection to the server.
     */
    public Connection getConnection() throws Exception {
        // Each call opens a separate connection, which the caller must close.
        return factory.newConnection();
    }
}
