package com.weltedex.common.tool.mqtool;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import java.nio.charset.StandardCharsets;

/**
 * RabbitMQ 消息发送
 */
public class MQClientTool {

    /**
     * Declares the durable queue (if missing) and puts the message on it through the default exchange.
     */
    public void sendMsgToQueue(Channel channel, String queueName, String message) throws Exception {
        // Durable, not exclusive, not auto-delete. An existing queue with other settings makes the
        // broker close the channel with an error.
        channel.queueDeclare(queueName, true, false, false, null);
        // The default exchange "" routes by queue name. PERSISTENT_TEXT_PLAIN marks the message
        // persistent.
        channel.basicPublish("", queueName, MessageProperties.PERSISTENT_TEXT_PLAIN,
                message.getBytes(StandardCharsets.UTF_8));
    }
}
