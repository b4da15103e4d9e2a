/*
 * Tests the two-step read. The resolve plugins split a query into groups of page queries and put
 * them in the response map under the parameter's out value. The execute helper then feeds each
 * group to DBSelectExecuteIgnite as its sqlList, optionally with the resolved increment values,
 * and adds up the rows read. The table, filled once for the class, has five rows, one per month
 * from January to May 2020.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weltedex.TestCluster;
import com.weltedex.TestDb;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.sql.Timestamp;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * DBSelectResolveIgnite and DBIncrementSelectResolveIgnite split the query into groups of page queries in
 * the response map; DBSelectExecuteIgnite reads each group, fed as the master feeds it.
 */
public class DBSelectResolveIgniteTest {

    @BeforeClass
    public static void table() throws Exception {
        // Starts the cluster client before the table and the tests need it.
        TestCluster.client();
        TestDb.exec("drop table if exists i6_resolve", "create table i6_resolve (id int, at timestamp null)",
                "insert into i6_resolve values (1,'2020-01-01 00:00:00'),(2,'2020-02-01 00:00:00'),(3,'2020-03-01 00:00:00'),"
                        + "(4,'2020-04-01 00:00:00'),(5,'2020-05-01 00:00:00')");
    }

    /** Runs DBSelectExecuteIgnite on each group of page queries; returns the rows read in all. */
    private static int execute(List<Object> groups, JSONObject paramMap) throws Exception {
        int rows = 0;
        for (Object group : groups) {
            JSONObject settings = new JSONObject();
            settings.put("dataSourceMap", JSON.parseObject(TestDb.source()));
            // Each group is a JSON text of an array of page queries, so it is parsed back into a
            // list.
            settings.put("sqlList", JSON.parseArray(group.toString()));
            // packageSize 0 puts each group's rows into one package; only the row counts matter
            // here.
            settings.put("packageSize", "0");
            settings.put("paramMap", paramMap);
            WorkFlowParameter execute = TestCluster.parameter("dbexecute", settings.toJSONString());
            new DBSelectExecuteIgnite().actionCall(execute);
            assertEquals("1", execute.getResponseMap().get("status"));
            // inputNum is the number of rows a group's queries read; the sum across all groups
            // must cover the table.
            rows += (Integer) execute.getResponseMap().get("inputNum");
        }
        return rows;
    }

    @Test
    public void resolvedPagesAreReadByExecute() throws Exception {
        WorkFlowParameter resolve = TestCluster.parameter("dbresolve", "{'dataSourceMap':" + TestDb.source()
                + ",'sql':'select id from i6_resolve','pageSize':'2'}");
        new DBSelectResolveIgnite().actionCall(resolve);
        List<Object> groups = (List<Object>) resolve.getResponseMap().get(resolve.getOutValue());
        // The first group holds a single page query, offset 0 and 2 rows. Five rows make three
        // pages, and without packageSize each group holds one page, giving three groups.
        assertEquals("[\"select id from i6_resolve  limit  0,2 \"]", groups.get(0));
        assertEquals(3, groups.size());
        assertEquals(5, execute(groups, null));

        WorkFlowParameter twoPages = TestCluster.parameter("dbresolve", "{'dataSourceMap':" + TestDb.source()
                + ",'sql':'select id from i6_resolve','pageSize':'2','packageSize':'4'}");
        new DBSelectResolveIgnite().actionCall(twoPages);
        assertEquals(2, ((List<Object>) twoPages.getResponseMap().get(twoPages.getOutValue())).size());
    }

    @Test
    public void incrementPagesAreReadWithTheResolvedValues() throws Exception {
        // The last value is 1 February 2020, so March, April and May lie past it, up to the
        // maximum in May.
        long last = Timestamp.valueOf("2020-02-01 00:00:00").getTime();
        WorkFlowParameter resolve = TestCluster.parameter("dbincrementresolve", "{'dataSourceMap':" + TestDb.source()
                + ",'sql':'select id from i6_resolve','pageSize':'1','packageSize':'2','incrementField':'at',"
                + "'incrementFieldType':'time','incrementFielValue':" + last + "}");
        new DBIncrementSelectResolveIgnite().actionCall(resolve);
        List<Object> groups = (List<Object>) resolve.getResponseMap().get(resolve.getOutValue());
        // Three rows at pageSize 1 make three pages; packageSize 2 puts two pages in a group,
        // giving two groups, the first of size 2.
        assertEquals(2, groups.size());
        assertEquals(2, JSON.parseArray(groups.get(0).toString()).size());
        // the master hands the values on as JSON: epoch milliseconds
        JSONObject paramMap = new JSONObject();
        paramMap.put("incrementSelectResolveValueType", "time");
        // The resolved values are passed through toJSONString and parseArray so execute receives
        // them in JSON form.
        paramMap.put("incrementSelectResolveValue", JSON.parseArray(JSON.toJSONString(resolve.getResponseMap().get("incrementSelectResolve"))));
        // Three rows are read: March, April and May.
        assertEquals(3, execute(groups, paramMap));
    }
}
