/*
 * Checks that log lines and error records arrive on Kafka. readUntil is also used by other tests:
 * it reads topics from their start with a fresh consumer group and returns everything it read once
 * any message contains a marker. The first test logs one line for etl and one for another system,
 * and expects only the etl line on the etl and dg topics. The second sends an error row and reads
 * it back from the error topic.
 */
package com.weltedex.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weltedex.TestCluster;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.plugin.utils.ErrorDataLogUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Log lines and error-data records reach the Kafka topic of their system (the broker of scripts/servers.sh).
 */
public class LogForwardingTest {

    /** Every message of the topics, read from the start until one holds the marker. */
    public static List<String> readUntil(String marker, String... topics) {
        Properties props = new Properties();
        props.put("bootstrap.servers", ConfigHelper.getKafkaParameter("metadata.broker.list"));
        // A new random group has no committed offsets, so with "earliest" the consumer starts at
        // the oldest retained message. That means the returned list also holds older messages.
        props.put("group.id", UUID.randomUUID().toString());
        props.put("auto.offset.reset", "earliest");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            consumer.subscribe(Arrays.asList(topics));
            // Polls in 500 ms steps for up to 60 seconds. If no message contains the marker, it
            // throws AssertionError instead of returning a partial list.
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(500)) {
                    values.add(record.value());
                }
                if (values.stream().anyMatch(v -> v.contains(marker))) {
                    return values;
                }
            }
        }
        throw new AssertionError("no message with " + marker);
    }

    @Test
    public void logLinesGoToTheTopicOfTheirSystem() {
        LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LogForwardingTest.class);
        String other = "other-" + UUID.randomUUID();
        String marker = "etl-" + UUID.randomUUID();
        // The line tagged "neither" must not appear in anything read from the two topics, while
        // the "etl" line must be found.
        logger.info(other, "wf1", "run1", "neither");
        logger.info(marker, "wf1", "run1", "etl");
        List<String> values = readUntil(marker, "etl_ctr_log_content", "dg_ctr_log_content");
        JSONObject line = JSON.parseObject(values.stream().filter(v -> v.contains(marker)).findFirst().get());
        assertEquals("wf1", line.getString("workflowCode"));
        assertEquals("run1", line.getString("workflowRunCode"));
        assertEquals("etl", line.getString("useSystem"));
        // logContent ends with "[info]", two spaces, then the marker.
        assertTrue(line.getString("logContent").endsWith("[info]  " + marker));
        assertTrue(values.stream().noneMatch(v -> v.contains(other)));
    }

    @Test
    public void errorDataGoesToTheErrorTopic() throws Exception {
        WorkFlowParameter parameter = TestCluster.parameter("reader", "{}");
        String marker = UUID.randomUUID().toString();
        // The sent record must carry the parameter's run id, node code "reader_node" for a
        // parameter made from "reader", the memo as errormemo, and the row as a JSON string in
        // errordata.
        ErrorDataLogUtil.sendErrorData(parameter, Collections.singletonMap("name", (Object) marker), "error", "bad row", "etl");
        String sent = readUntil(marker, "etl_error_data_log").stream().filter(v -> v.contains(marker)).findFirst().get();
        JSONObject record = JSON.parseObject(sent);
        assertEquals(parameter.getWfRunId(), record.getString("workflowRunId"));
        assertEquals("reader_node", record.getString("nodecode"));
        assertEquals("bad row", record.getString("errormemo"));
        assertEquals(marker, JSON.parseObject(record.getString("errordata")).getString("name"));
    }
}
