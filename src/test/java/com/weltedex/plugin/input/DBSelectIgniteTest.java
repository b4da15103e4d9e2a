/*
 * Tests DBSelectIgnite on a five-row table filled once for the class. The rows must land in
 * packages of packageSize, each carrying the query and the data source it came from. A capitalized
 * SELECT must also be read, and DBUtil.generatorPageSQLList must build MySQL page queries. The
 * static packages helper is shared with the other input tests to collect whatever a plugin left in
 * its cache.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.TestDb;
import com.weltedex.plugin.utils.DBUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * DBSelectIgnite: a table's rows, read page by page, land as DBDataPackages of packageSize rows in the
 * plugin's cache.
 */
public class DBSelectIgniteTest {

    @BeforeClass
    public static void table() throws Exception {
        // Only ann has a born value; the other rows have null there, which the row check turns
        // into a bare name.
        TestDb.exec("drop table if exists i6_select",
                "create table i6_select (id int primary key, name varchar(20), born timestamp null)",
                "insert into i6_select values (1,'ann','2020-01-01 10:00:00'),(2,'bob',null),(3,'cid',null),"
                        + "(4,'dan',null),(5,'eve',null)");
    }

    /** The packages a plugin left in its cache. */
    static List<DBDataPackage> packages(Ignite ignite, WorkFlowParameter parameter) {
        // getOrCreateCache creates the cache if it is absent, so a run that left nothing yields an
        // empty list.
        List<DBDataPackage> packages = new ArrayList<>();
        // Iteration order of a cache is not fixed, so callers sort or search the result.
        for (Cache.Entry<String, DBDataPackage> entry : ignite.<String, DBDataPackage>getOrCreateCache(parameter.getPluginCacheName())) {
            packages.add(entry.getValue());
        }
        return packages;
    }

    @Test
    public void rowsBecomePackagesOfPackageSizeWithTheirSource() throws Exception {
        Ignite ignite = TestCluster.client();
        WorkFlowParameter select = TestCluster.parameter("dbselect", "{'dataSourceMap':" + TestDb.source()
                + ",'dbType':'00000000','sql':'select id,name,born from i6_select','pageSize':'2','packageSize':'2'}");
        new DBSelectIgnite().actionCall(select);
        assertEquals(5, select.getResponseMap().get("readNum"));
        assertEquals(5, select.getResponseMap().get("inputNum"));
        assertEquals("1", select.getResponseMap().get("status"));
        List<DBDataPackage> packages = packages(ignite, select);
        // Five rows in packages of 2 make three packages: 2, 2 and 1.
        assertEquals(3, packages.size());
        List<String> names = new ArrayList<>();
        for (DBDataPackage dataPackage : packages) {
            assertEquals("select id,name,born from i6_select", dataPackage.getDbDataPackageEx().getSql());
            assertEquals("00000000", dataPackage.getDbDataPackageEx().getDataSourceFrom().get("db_int_type"));
            for (String row : dataPackage.getListDataJson()) {
                Map map = JSON.parseObject(row, Map.class);
                // A row with a born value becomes name:born, where born is in epoch milliseconds.
                names.add(map.get("name") + (map.get("born") == null ? "" : ":" + map.get("born")));
            }
        }
        names.sort(null);
        // Timestamp.valueOf reads the time in the JVM's default time zone, which matches the
        // millisecond value the plugin stored.
        assertEquals(Arrays.asList("ann:" + java.sql.Timestamp.valueOf("2020-01-01 10:00:00").getTime(), "bob", "cid", "dan", "eve"), names);
    }

    @Test
    public void sqlInCapitalsIsRead() throws Exception {
        Ignite ignite = TestCluster.client();
        // With pageSize and packageSize both 0, all five rows end up in a single package.
        WorkFlowParameter select = TestCluster.parameter("dbselect", "{'dataSourceMap':" + TestDb.source()
                + ",'dbType':'00000000','sql':'SELECT id,name FROM i6_select','pageSize':'0','packageSize':'0'}");
        new DBSelectIgnite().actionCall(select);
        assertEquals("1", select.getResponseMap().get("status"));
        assertEquals(5, packages(ignite, select).get(0).getListDataJson().size());
    }

    @Test
    public void mySqlPagesAreLimitsOfTheQuery() {
        DBUtil dbUtil = new DBUtil(TestCluster.parameter("dbselect", "{'dataSourceMap':" + TestDb.source() + "}"));
        // Five rows at 2 per page give ceil(5/2) = 3 pages, at offsets 0, 2 and 4. Each one
        // appends " limit offset,count" with the spacing asserted.
        assertEquals(Arrays.asList("select a from t  limit  0,2 ", "select a from t  limit  2,2 ", "select a from t  limit  4,2 "),
                dbUtil.generatorPageSQLList("MySQL", 2, "select a from t", 5));
        // A total of zero rows gives no page queries.
        assertEquals(0, dbUtil.generatorPageSQLList("MySQL", 2, "select a from t", 0).size());
    }
}
