/*
 * Runs ArcgisIgnite with table lists and data source maps written as JSON, then checks the
 * response counters and the log lines that each run put on the Kafka log topic. run covers the
 * single-source case, and newTablesGoToTheDestinationDatabase adds a destination map and finds its
 * request in arcgis.log. logLines reads the whole topic once, after all runs have finished, and
 * count picks out each run's lines by its workflow run id.
 */
package com.weltedex.plugin.arcgis;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.entity.dg.DgWorkflowRunLogDetail;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ArcgisIgnite through actionCall against the ArcGIS stand-in (scripts/servers.sh start arcgis): each table
 * pair is one request, each answered "1" and logged as a success on the workflow's Kafka log topic; a table read
 * counts as written when the server answers "1", else as an error.
 */
public class ArcgisIgniteTest {

    /**
     * The second test derives the destination by replacing every "gis" with "dest", which turns
     * both the username and the password into dest.
     */
    private static final String SOURCE = "{\"db_type\":\"Oracle\",\"db_ip\":\"127.0.0.1\","
            + "\"db_url\":\"jdbc:oracle:thin:@127.0.0.1:1521:orcl\",\"db_username\":\"gis\",\"db_password\":\"gis\"}";

    @Test
    public void pairsSendOneRequestEachAndUnevenListsSendNone() throws Exception {
        TestCluster.client();
        // The tableName and destTables lists pair up by position, so "a,b" with "x,y" makes two
        // pairs.
        WorkFlowParameter pairs = run("a,b", "x,y");
        WorkFlowParameter uneven = run("a,b", "x");
        // An empty first name gives "2 1 1 0": both entries are read, one is written, one is an
        // error, and the status is 0.
        WorkFlowParameter refused = run(",b", "x,y");
        List<DgWorkflowRunLogDetail> logs = logLines();
        // The fields are readNum, outPutDataNum, errorNum and status, so "2 2 0 1" means two read,
        // two written, no errors, status 1.
        assertEquals("2 2 0 1", counts(pairs));
        assertEquals("2 1 1 0", counts(refused));
        assertEquals(2, count(logs, pairs, "执行成功"));
        assertEquals(0, count(logs, pairs, "执行失败"));
        // The uneven lists "a,b" and "x" send no request and log only the line containing the
        // no-task text.
        assertEquals(0, count(logs, uneven, "执行成功") + count(logs, uneven, "执行失败"));
        assertEquals(1, count(logs, uneven, "没有可以执行的任务"));
    }

    @Test
    public void newTablesGoToTheDestinationDatabase() throws Exception {
        TestCluster.client();
        // A nanoTime table name lets the log search find only this run's request.
        String table = "t" + System.nanoTime();
        WorkFlowParameter parameter = TestCluster.parameter("ArcgisIgnite", "{\"tableName\":\"" + table
                + "\",\"destTables\":\"" + table + "_new\",\"dataSourceMap\":" + SOURCE + ",\"destDataSourceMap\":"
                + SOURCE.replace("gis", "dest") + "}");
        new ArcgisIgnite().actionCall(parameter);
        assertEquals("1 1 0 1", counts(parameter));
        // arcgis.log lives under ETL_SERVERS_DIR, or target/servers when that variable is unset;
        // the first line naming the new table is taken.
        String request = Files.readAllLines(Paths.get(System.getenv().getOrDefault("ETL_SERVERS_DIR", "target/servers"), "arcgis.log"))
                .stream().filter(line -> line.contains(table + "_new")).findFirst().get();
        // user1 comes from the source map and user2 from the destination map.
        assertTrue(request, request.contains("\"user1\":\"gis\"") && request.contains("\"user2\":\"dest\""));
    }

    private static WorkFlowParameter run(String tables, String destTables) throws Exception {
        WorkFlowParameter parameter = TestCluster.parameter("ArcgisIgnite", "{\"tableName\":\"" + tables
                + "\",\"destTables\":\"" + destTables + "\",\"dataSourceMap\":" + SOURCE + "}");
        new ArcgisIgnite().actionCall(parameter);
        return parameter;
    }

    /** readNum, outPutDataNum, errorNum and status of a run */
    private static String counts(WorkFlowParameter run) {
        Map<String, Object> response = run.getResponseMap();
        return response.get("readNum") + " " + response.get("outPutDataNum") + " " + response.get("errorNum") + " " + response.get("status");
    }

    /**
     * Both the run id and the text must match, because the topic holds lines from every run.
     */
    private static long count(List<DgWorkflowRunLogDetail> logs, WorkFlowParameter run, String text) {
        return logs.stream().filter(l -> run.getWfRunId().equals(l.getWorkflowRunCode())
                && l.getLogContent().contains(text)).count();
    }

    /** Every line of the etl log topic, read from its start to its current end. */
    private static List<DgWorkflowRunLogDetail> logLines() {
        String topic = ConfigHelper.getKafkaParameter("etl_ctr_log_content");
        Properties props = new Properties();
        props.put("bootstrap.servers", ConfigHelper.getKafkaParameter("metadata.broker.list"));
        // A random group id with auto commit off means the read starts with no committed offsets
        // and leaves none behind.
        props.put("group.id", UUID.randomUUID().toString());
        props.put("enable.auto.commit", "false");
        List<DgWorkflowRunLogDetail> lines = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
                    .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            // The end offsets are taken once, so polling stops at them and does not wait for lines
            // written later.
            Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
            while (partitions.stream().anyMatch(p -> consumer.position(p) < end.get(p))) {
                for (ConsumerRecord<String, String> record : consumer.poll(1000)) {
                    // Each record value is parsed as JSON into DgWorkflowRunLogDetail.
                    lines.add(JSON.parseObject(record.value(), DgWorkflowRunLogDetail.class));
                }
            }
        }
        return lines;
    }
}
