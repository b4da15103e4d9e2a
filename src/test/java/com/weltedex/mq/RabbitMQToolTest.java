package com.weltedex.mq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * RabbitMQTool against the RabbitMQ server of scripts/servers.sh (settings in configs/config.properties).
 */
public class RabbitMQToolTest {

    /**
     * The text sent through getConn, getChannel and sendMessage is on the queue, and the channel is closed: a
     * second send on it fails.
     */
    @Test
    public void sendsAMessageAConsumerReadsBack() throws Exception {
        // A fresh queue name per run, so messages of an earlier run are never read back.
        String queue = "q" + System.nanoTime();
        Channel channel = RabbitMQTool.getChannel(RabbitMQTool.getConn());
        // Non-ASCII text and separators check that the body round-trips as UTF-8 unchanged.
        RabbitMQTool.sendMessage(channel, queue, "行 1;a,b");
        // sendMessage closes the channel it is given, so every send needs a new channel.
        assertFalse(channel.isOpen());
        try {
            RabbitMQTool.sendMessage(channel, queue, "again");
            fail("a send on the closed channel was taken as sent");
        } catch (Exception expected) {
        }

        Channel reader = RabbitMQTool.getChannel(RabbitMQTool.getConn());
        BlockingQueue<String> got = new ArrayBlockingQueue<>(1);
        // Auto-ack is on. The queue holds one message; a second delivery would make add throw in
        // the consumer thread.
        reader.basicConsume(queue, true, (tag, message) -> got.add(new String(message.getBody(), StandardCharsets.UTF_8)),
                tag -> { });
        assertEquals("行 1;a,b", got.poll(10, TimeUnit.SECONDS));
        // The queue name is unique, so it is deleted here or it would stay on the server.
        reader.queueDelete(queue);
        reader.close();
    }

    /** With the server stopped getConn() gives null; once it is back the next getConn() connects again. */
    @Test
    public void getConnWithoutServerGivesNullThenReconnects() throws Exception {
        try {
            servers("stop");
            assertNull(RabbitMQTool.getConn());
        } finally {
            // Restarted in finally so a failure does not leave the server down for later tests.
            servers("start");
        }
        Connection connection = RabbitMQTool.getConn();
        // getConn keeps trying to connect after a failure instead of reusing the earlier null.
        assertTrue(connection.isOpen());
    }

    private static void servers(String command) throws Exception {
        Process process = new ProcessBuilder("scripts/servers.sh", command, "rabbitmq").inheritIO().start();
        // The script must exit 0, or the stop or start is taken as failed.
        assertEquals(0, process.waitFor());
    }
}
