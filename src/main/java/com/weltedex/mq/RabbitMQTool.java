/*
 * Holds one shared RabbitMQ connection built from the configured ip, port, user name and password,
 * and opens channels on it. sendMessage delivers one message to a named queue through MQClientTool
 * and then closes the channel it was given.
 */
package com.weltedex.mq;

import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.tool.mqtool.MQClientTool;
import com.weltedex.common.tool.mqtool.MQConnection;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQTool {

    private static Logger log = LoggerFactory.getLogger(RabbitMQTool.class);

    /**
     * Shared by all callers; getConn rebuilds it when it is null or no longer open.
     */
    private static Connection connection = null;

    /**
     * Config values are read on every call, so a non-numeric rabbitmq.port throws
     * NumberFormatException before any connection attempt.
     */
    public static Connection getConn() throws Exception {
        String ip = ConfigHelper.getValue("rabbitmq.ip");
        Integer port = Integer.valueOf(ConfigHelper.getValue("rabbitmq.port"));
        String userName = ConfigHelper.getValue("rabbitmq.username");
        String password = ConfigHelper.getValue("rabbitmq.password");
        try {
            if(connection == null){
                connection = MQConnection.init(ip,port,userName,password).getConnection();
            } else if(!connection.isOpen()){
                connection = MQConnection.init(ip,port,userName,password).getConnection();
            }
        } catch (Exception e) {
            connection = null;
            log.error("获取连接失败！",e);
        }
        return connection;
    }

    /**
     * Each call opens a new channel on the given connection; a null connection throws
     * NullPointerException.
     */
    public static Channel getChannel(Connection connection)throws Exception{
        return connection.createChannel();
    }


    /**
     * The channel is closed after the send, so it cannot be reused; a failed send is thrown to the
     * caller.
     */
    public static void sendMessage(Channel channel, String queueName, String message) throws Exception {
        MQClientTool mqClientTool = new MQClientTool();
        try {
            mqClientTool.sendMsgToQueue(channel,queueName,message);
        } catch (Exception e) {
            log.error("发送消息失败！", e);
            throw e;
        } finally {
            if (channel.isOpen()) {
                channel.close();
            }
        }
    }
}
