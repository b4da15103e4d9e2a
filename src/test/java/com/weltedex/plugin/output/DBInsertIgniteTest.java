/*
 * Tests DBInsertIgnite writing an upstream cache into a relational table in insert, update and
 * upinsert modes. Each test recreates its table with TestDb.exec, feeds rows through Upstream.put
 * or Upstream.notes and runs the step with the insert helper. It then checks the responseMap
 * counters (outPutDataNum, errorNum, status) and the table contents, which TestDb.rows returns as
 * pipe-joined strings. Rows that fail are counted in errorNum, and one test reads the failed row
 * back from the error data log through LogForwardingTest.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weltedex.TestCluster;
import com.weltedex.TestDb;
import com.weltedex.log.LogForwardingTest;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.Arrays;
import java.util.List;

import org.apache.ignite.Ignite;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * DBInsertIgnite: upstream packages written into a table by insert, update or upinsert; a row that does
 * not convert is counted in errorNum and sent as error data.
 */
public class DBInsertIgniteTest {

    /**
     * name maps to VARCHAR (12) and score to INTEGER (4), both java.sql.Types codes.
     */
    private static final String NAME_SCORE = "{'sourceName':'name','destName':'name','destType':12},"
            + "{'sourceName':'score','destName':'score','destType':4}";

    /**
     * note has -1, the java.sql.Types code for LONGVARCHAR, as both source and destination type;
     * the long text tests use it.
     */
    private static final String NAME_NOTE = "{'sourceName':'name','destName':'name','destType':12},"
            + "{'sourceName':'note','sourceType':-1,'destName':'note','destType':-1}";

    /**
     * Builds and runs one dbinsert step on input in1; its single query condition compares the
     * table's name column with each row's name field.
     */
    private static WorkFlowParameter insert(String in, String table, String actionType, String pkInfo, String fieldMaps)
            throws Exception {
        WorkFlowParameter insert = Upstream.step("dbinsert", "{'dataSourceMap':" + TestDb.source() + ",'dbType':'00000000',"
                + "'tableName':'" + table + "','actionType':'" + actionType + "','pkInfo':" + pkInfo + ",'fieldMapList':["
                + fieldMaps + "],'queryBuilderList':[{'fieldName':'name','condition':'=','value':'name','isConstant':false,"
                + "'fieldType':12}]}", "in1", in);
        new DBInsertIgnite().actionCall(insert);
        return insert;
    }

    @Test
    public void insertGivesUuidKeysAndReportsTheRowThatFails() throws Exception {
        Ignite ignite = TestCluster.client();
        TestDb.exec("drop table if exists i6_insert",
                "create table i6_insert (id varchar(40) primary key, name varchar(20), score int, born timestamp null)");
        // Row b's born value 'no time' cannot become a TIMESTAMP (93), while row a's epoch millis
        // can.
        String in = Upstream.put(ignite, "name:12,score:4,born:93", "{'name':'a','score':'1','born':'1577872800000'}",
                "{'name':'b','score':'2','born':'no time'}");
        WorkFlowParameter insert = insert(in, "i6_insert", "insert", "{'destName':'id','destType':12,'pkMethod':'uuid'}",
                NAME_SCORE + ",{'sourceName':'born','destName':'born','destType':93}");
        // One row is written and one is counted as an error, and status "0" marks the step failed
        // even though a row went in.
        assertEquals(1, insert.getResponseMap().get("outPutDataNum"));
        assertEquals(1, insert.getResponseMap().get("errorNum"));
        assertEquals("0", insert.getResponseMap().get("status"));
        List<String> rows = TestDb.rows("select id, name, score from i6_insert");
        assertEquals(1, rows.size());
        // The uuid pk method fills id with 32 word characters; the row reads id|name|score.
        assertTrue(rows.get(0).matches("\\w{32}\\|a\\|1"));
        // The log is filtered by this run's id before the first match is taken; errordata holds
        // the failed row as JSON and errormemo names the born field.
        String sent = LogForwardingTest.readUntil(insert.getWfRunId(), "etl_error_data_log").stream()
                .filter(v -> v.contains(insert.getWfRunId())).findFirst().get();
        JSONObject record = JSON.parseObject(sent);
        assertEquals("b", JSON.parseObject(record.getString("errordata")).getString("name"));
        assertTrue(record.getString("errormemo").contains("born"));
    }

    @Test
    public void upinsertUpdatesMatchedRowsAndInsertsTheOthersUpdateOnlyUpdates() throws Exception {
        Ignite ignite = TestCluster.client();
        TestDb.exec("drop table if exists i6_upinsert",
                "create table i6_upinsert (id int auto_increment primary key, name varchar(20), score int)",
                "insert into i6_upinsert (name, score) values ('a',1),('z',9)");
        // With autoincrement the input rows carry no id, so the table assigns one on insert.
        String autoincrement = "{'destName':'id','destType':4,'pkMethod':'autoincrement'}";
        // a already exists as id 1 and is updated to score 10, b is new and gets id 3 after z's 2,
        // and both count in outPutDataNum.
        WorkFlowParameter upinsert = insert(Upstream.put(ignite, "name:12,score:4", "{'name':'a','score':'10'}",
                "{'name':'b','score':'20'}"), "i6_upinsert", "upinsert", autoincrement, NAME_SCORE);
        assertEquals(2, upinsert.getResponseMap().get("outPutDataNum"));
        // Update mode sets z to 99 and does not insert the unmatched c, yet status stays "1", so a
        // row with no match is not an error.
        WorkFlowParameter update = insert(Upstream.put(ignite, "name:12,score:4", "{'name':'z','score':'99'}",
                "{'name':'c','score':'5'}"), "i6_upinsert", "update", autoincrement, NAME_SCORE);
        assertEquals("1", update.getResponseMap().get("status"));
        assertEquals(Arrays.asList("1|a|10", "2|z|99", "3|b|20"), TestDb.rows("select id, name, score from i6_upinsert order by id"));
    }

    @Test
    public void updateWritesTheBigField() throws Exception {
        // The existing rows have 'old' notes, so the result shows that update writes the long text
        // column.
        TestDb.exec("drop table if exists i18_update", "create table i18_update (id int primary key, name varchar(20), note longtext)",
                "insert into i18_update values (1,'a','old'),(2,'b','old')");
        WorkFlowParameter update = insert(Upstream.notes("select id,name,note from i18_notes"), "i18_update", "update",
                "{'destName':'id','destType':4}", NAME_NOTE);
        assertEquals("1", update.getResponseMap().get("status"));
        assertEquals(Arrays.asList("1|a|note a", "2|b|note b"), TestDb.rows("select id, name, note from i18_update order by id"));
    }

    @Test
    public void aBigFieldThatCannotBeWrittenFailsTheUpdate() throws Exception {
        // The table has no note column, so writing the long text field fails for both rows:
        // errorNum 2 and status "0".
        TestDb.exec("drop table if exists i25_nonote", "create table i25_nonote (id int primary key, name varchar(20))",
                "insert into i25_nonote values (1,'old'),(2,'old')");
        WorkFlowParameter update = insert(Upstream.notes("select id,name,note from i18_notes"), "i25_nonote", "update",
                "{'destName':'id','destType':4}", NAME_NOTE);
        assertEquals("0", update.getResponseMap().get("status"));
        assertEquals(2, update.getResponseMap().get("errorNum"));
    }

    @Test
    public void upinsertFailsWhereItsConditionCannotBeChecked() throws Exception {
        Ignite ignite = TestCluster.client();
        // The table has no name column, while the step's condition compares name, so the
        // existing-row check of upinsert fails and the single row counts as an error.
        TestDb.exec("drop table if exists i25_upinsert", "create table i25_upinsert (id int auto_increment primary key, score int)");
        WorkFlowParameter upinsert = insert(Upstream.put(ignite, "name:12,score:4", "{'name':'a','score':'10'}"), "i25_upinsert",
                "upinsert", "{'destName':'id','destType':4,'pkMethod':'autoincrement'}", "{'sourceName':'score','destName':'score','destType':4}");
        assertEquals("0", upinsert.getResponseMap().get("status"));
        assertEquals(1, upinsert.getResponseMap().get("errorNum"));
    }

    @Test
    public void aFilteredSourceKeepsItsBigField() throws Exception {
        TestDb.exec("drop table if exists i18_filtered", "create table i18_filtered (id int primary key, name varchar(20), note longtext)");
        // The where clause narrows the source to row 2, and that row's note still reaches the
        // table; id is mapped from the source and flagged with pkFlag.
        insert(Upstream.notes("select id,name,note from i18_notes where id > 1"), "i18_filtered", "insert",
                "{'destName':'id','destType':4,'pkFlag':true}", "{'sourceName':'id','destName':'id','destType':4}," + NAME_NOTE);
        assertEquals(Arrays.asList("2|b|note b"), TestDb.rows("select id, name, note from i18_filtered"));
    }
}
