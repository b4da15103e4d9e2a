/*
 * Tests DBIncrementSelectIgnite over a table. The first test runs the plugin twice: the second
 * run's settings are the pluginPara that the first run wrote back, so the stored increment value
 * carries over and only the rows inserted in between are read. The second test calls
 * DBUtil.generateIncrementSelectSql directly for a time field and checks the SQL, its bound
 * parameters, and the maximum it stores in the settings object.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.TestDb;
import com.weltedex.plugin.utils.DBUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.dbselect.DBIncrementSelectSet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ignite.Ignite;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * DBIncrementSelectIgnite: a run reads the rows up to the increment field's maximum and past the last
 * value, and writes the maximum back into its settings for the next run.
 */
public class DBIncrementSelectIgniteTest {

    @Test
    public void aSecondRunReadsOnlyTheNewRows() throws Exception {
        Ignite ignite = TestCluster.client();
        // Dropped and recreated so each run starts from the same three rows.
        TestDb.exec("drop table if exists i6_increment", "create table i6_increment (seq bigint, name varchar(20))",
                "insert into i6_increment values (1,'a'),(2,'b'),(3,'c')");
        // pageSize 2 and packageSize 0. The increment field seq is read as a long.
        String settings = "{'dataSourceMap':" + TestDb.source() + ",'sql':'select seq,name from i6_increment',"
                + "'pageSize':'2','packageSize':'0','incrementField':'seq','incrementFieldType':'long'}";
        WorkFlowParameter first = TestCluster.parameter("dbincrement", settings);
        new DBIncrementSelectIgnite().actionCall(first);
        assertEquals(3, first.getResponseMap().get("inputNum"));
        // After the run, pluginPara holds the settings with incrementFielValue (the spelling the
        // class uses) set to the largest seq read, 3.
        DBIncrementSelectSet written = JSON.parseObject(first.getRequestMap().get("pluginPara").toString(), DBIncrementSelectSet.class);
        assertEquals(Long.valueOf(3), written.getIncrementFielValue());

        TestDb.exec("insert into i6_increment values (4,'d'),(5,'e')");
        // The second run is configured from the first run's written settings, so it starts past
        // seq 3 and reads only 4 and 5, giving inputNum 2.
        WorkFlowParameter second = TestCluster.parameter("dbincrement", first.getRequestMap().get("pluginPara").toString());
        new DBIncrementSelectIgnite().actionCall(second);
        assertEquals(2, second.getResponseMap().get("inputNum"));
        List<String> names = new ArrayList<>();
        for (DBDataPackage dataPackage : DBSelectIgniteTest.packages(ignite, second)) {
            dataPackage.getListDataJson().forEach(row -> names.add(JSON.parseObject(row).getString("name")));
        }
        // Rows are sorted because package order in the cache is not fixed.
        names.sort(null);
        assertEquals(Arrays.asList("d", "e"), names);
        // The stored value moves on to 5, the new maximum.
        assertEquals(Long.valueOf(5), JSON.parseObject(second.getRequestMap().get("pluginPara").toString(),
                DBIncrementSelectSet.class).getIncrementFielValue());
    }

    @Test
    public void aTimeFieldIsBoundedByTheMaximumAndThePreviousValue() throws Exception {
        TestDb.exec("drop table if exists i6_increment_time", "create table i6_increment_time (at timestamp null, name varchar(20))",
                "insert into i6_increment_time values ('2020-01-01 10:00:00','a'),('2020-03-01 10:00:00','b')");
        // The last value is 1 February 2020: row a (January) lies before it and row b (March)
        // after it.
        long last = Timestamp.valueOf("2020-02-01 00:00:00").getTime();
        // The settings hold only the data source; the query and increment settings come from set.
        WorkFlowParameter parameter = TestCluster.parameter("dbincrement", "{'dataSourceMap':" + TestDb.source() + "}");
        DBIncrementSelectSet set = new DBIncrementSelectSet();
        set.setSql("select name from i6_increment_time where name is not null");
        set.setIncrementField("at");
        set.setIncrementFieldType("time");
        set.setIncrementFielValue(last);
        // sql and params are filled in by generateIncrementSelectSql.
        StringBuffer sql = new StringBuffer();
        List params = new ArrayList();
        new DBUtil(parameter).generateIncrementSelectSql(JSON.parseObject(TestDb.source(), java.util.Map.class), set, sql, params);
        // The bounds are joined to the existing where clause with "and": the upper bound comes
        // first, then the lower bound. The spacing is asserted exactly.
        assertEquals("select name from i6_increment_time where name is not null and at <= ?  and  at >  ?  ", sql.toString());
        long max = Timestamp.valueOf("2020-03-01 10:00:00").getTime();
        // Parameters are Timestamps: the table's maximum (1 March 10:00), then the last value, so
        // only row b falls in the range (last, max].
        assertEquals(Arrays.asList(new Timestamp(max), new Timestamp(last)), params);
        // set itself now holds the maximum, the value a next run would start from.
        assertEquals(Long.valueOf(max), set.getIncrementFielValue());
    }
}
