/*
 * Tests DBSyncIgnite making a table match its upstream cache by primary key: keys present in both
 * are updated, new keys are inserted and keys missing from the input are deleted. Each test
 * prepares the table with TestDb.exec, runs a dbsync step on in1 and compares the rows read back
 * in id order.
 */
package com.weltedex.plugin.output;

import com.weltedex.TestCluster;
import com.weltedex.TestDb;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.Arrays;

import org.apache.ignite.Ignite;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * DBSyncIgnite: upstream rows are updated or inserted by primary key and the destination rows whose keys
 * did not come are deleted, so the table ends equal to the source.
 */
public class DBSyncIgniteTest {

    @Test
    public void theTableEndsEqualToTheSource() throws Exception {
        Ignite ignite = TestCluster.client();
        // Row 1 (old) should become a, row 9 (gone) is absent from the input and should be
        // removed, and row 2 is new.
        TestDb.exec("drop table if exists i6_sync", "create table i6_sync (id int primary key, name varchar(20))",
                "insert into i6_sync values (1,'old'),(9,'gone')");
        String in = Upstream.put(ignite, "id:4,name:12", "{'id':'1','name':'a'}", "{'id':'2','name':'b'}");
        WorkFlowParameter sync = Upstream.step("dbsync", "{'dataSourceMap':" + TestDb.source() + ",'dbType':'00000000',"
                + "'tableName':'i6_sync','pkInfo':{'destName':'id','destType':4},'fieldMapList':["
                + "{'sourceName':'id','destName':'id','destType':4},{'sourceName':'name','destName':'name','destType':12}]}",
                "in1", in);
        new DBSyncIgnite().actionCall(sync);
        // outPutDataNum equals the two upstream rows, so the deletion of row 9 is not counted in
        // it.
        assertEquals(2, sync.getResponseMap().get("outPutDataNum"));
        assertEquals(Arrays.asList("1|a", "2|b"), TestDb.rows("select id, name from i6_sync order by id"));
    }

    @Test
    public void theBigFieldOfUpdatedRowsIsSynced() throws Exception {
        // Both keys already exist, so only the update path runs; besides name it must also write
        // the long text note (type -1).
        TestDb.exec("drop table if exists i18_sync", "create table i18_sync (id int primary key, name varchar(20), note longtext)",
                "insert into i18_sync values (1,'old','old'),(2,'old','old')");
        WorkFlowParameter sync = Upstream.step("dbsync", "{'dataSourceMap':" + TestDb.source() + ",'dbType':'00000000',"
                + "'tableName':'i18_sync','pkInfo':{'sourceName':'id','destName':'id','destType':4},'fieldMapList':["
                + "{'sourceName':'id','destName':'id','destType':4},{'sourceName':'name','destName':'name','destType':12},"
                + "{'sourceName':'note','sourceType':-1,'destName':'note','destType':-1}]}",
                "in1", Upstream.notes("select id,name,note from i18_notes"));
        new DBSyncIgnite().actionCall(sync);
        // Names change from 'old' to the source values, and notes change along with them.
        assertEquals(Arrays.asList("1|a|note a", "2|b|note b"), TestDb.rows("select id, name, note from i18_sync order by id"));
    }
}
