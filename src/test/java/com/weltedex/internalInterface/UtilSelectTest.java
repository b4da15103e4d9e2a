/*
 * Runs UtilSelect against Elasticsearch and against the MariaDB test database. The clouddb test
 * pages through the people index built by EsIndex with a prefix filter on city, two rows per page,
 * and gathers names from both pages. The db test creates a five-row table, filters and pages it,
 * and checks the returned headers. It then reads the rs_service_log Kafka topic to see what was
 * logged, and finally switches the type to check the null case.
 */
package com.weltedex.internalInterface;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.TestDb;
import com.weltedex.internalInterface.set.InternalDBParameter;
import com.weltedex.log.LogForwardingTest;
import com.weltedex.plugin.input.EsIndex;

import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * UtilSelect: type "db" returns one page of the query under its conditions, with the given column headers;
 * type "clouddb" (EsSelect) one page of the documents meeting the conditions; another type returns null.
 */
public class UtilSelectTest {

    private static DataPackage page(Map<String, String> index, int currentPage) throws Exception {
        // Page size 2 with a prefix condition on city. The expected four matches make two pages,
        // and only the name column is asked for.
        InternalDBParameter parameter = JSON.parseObject("{'type':'clouddb','currentPage':" + currentPage + ",'pagerSize':2,"
                + "'conditionList':[{'fieldName':'city','fieldValue':'B','condMark':'prefix'}],"
                + "'dataColumnList':[{'fieldlableName':'name','fieldTypeName':'keyword'}]}", InternalDBParameter.class);
        // The data source is set after parsing, because the index map comes from EsIndex.create
        // rather than from the JSON.
        parameter.setDataSource(index);
        return new UtilSelect().actionCall(parameter);
    }

    @Test
    public void aCloudDbSelectReturnsThePageOfTheMatchingDocuments() throws Exception {
        TestCluster.client();
        Map<String, String> index = EsIndex.create(EsIndex.PEOPLE_MAPPING, EsIndex.PEOPLE);
        try {
            // The names of both pages go into one sorted set. Four distinct names from two pages
            // of two show the pages neither overlap nor skip a match.
            TreeSet<String> names = new TreeSet<>();
            for (int currentPage = 1; currentPage <= 2; currentPage++) {
                DataPackage dataPackage = page(index, currentPage);
                assertEquals(currentPage, dataPackage.getCurrentPage());
                assertEquals(2, dataPackage.getTotalPage());
                assertEquals("name", dataPackage.getDataColumnList().get(0).getFieldlableName());
                assertEquals(2, dataPackage.getListDataJson().size());
                for (String row : dataPackage.getListDataJson()) {
                    names.add(JSON.parseObject(row).getString("name"));
                }
            }
            assertEquals("[ann, anna, bob, dora]", names.toString());
        } finally {
            // The index is dropped in finally, so a failed assertion does not leave it behind.
            EsIndex.drop(index);
        }
    }


    @Test
    public void aDbPageComesWithItsHeadersAnotherTypeGivesNull() throws Exception {
        TestCluster.client();
        // Scores 90, 10, 70, 60 and 85. With score >= 60 four rows remain, so pages of 3 give a
        // total of 2 pages, and page 2 holds the single row the test expects to have score 85.
        TestDb.exec("drop table if exists i6_internal", "create table i6_internal (id int primary key, score int)",
                "insert into i6_internal values (1,90),(2,10),(3,70),(4,60),(5,85)");
        Header header = new Header();
        header.setFieldlableName("id");
        header.setFieldTypeName("INT");
        Condition condition = new Condition();
        condition.setFieldName("score");
        condition.setCondMark(">=");
        condition.setFieldValue("60");
        InternalDBParameter parameter = new InternalDBParameter();
        parameter.setType("db");
        parameter.setDataSource(JSON.parseObject(TestDb.source(), Map.class));
        parameter.setSql("select id, score from i6_internal");
        parameter.setDataColumnList(Collections.singletonList(header));
        parameter.setConditionList(Collections.singletonList(condition));
        parameter.setCurrentPage(2);
        parameter.setPagerSize(3);
        // A random serviceId marks this call's log entry, so readUntil can pick it out among older
        // messages on rs_service_log.
        parameter.setServiceId(UUID.randomUUID().toString());
        DataPackage page = new UtilSelect().actionCall(parameter);
        assertEquals(1, page.getListDataJson().size());
        assertEquals("85", JSON.parseObject(page.getListDataJson().get(0)).getString("score"));
        assertEquals(2, page.getTotalPage());
        assertEquals(2, page.getCurrentPage());
        assertEquals("id", page.getDataColumnList().get(0).getFieldlableName());
        String serviceLog = LogForwardingTest.readUntil(parameter.getServiceId(), "rs_service_log").stream()
                .filter(v -> v.contains(parameter.getServiceId())).findFirst().get();
        assertTrue(serviceLog.contains("i6_internal"));
        // The log entry must name the queried table but must not contain db_password, so the data
        // source map is kept out of it.
        assertFalse("no data source (credentials) in the service log", serviceLog.contains("db_password"));

        // The same parameters with an unknown type must return null.
        parameter.setType("other");
        assertNull(new UtilSelect().actionCall(parameter));
    }
}
