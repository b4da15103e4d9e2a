/*
 * Runs TransformationIgnite over packages that Upstream puts into an input cache, then reads the
 * rows left in the step's own cache and the counts in its response map. Each test builds the input
 * first, then a "trans" step that reads it as in1, calls actionCall once and checks the result.
 * Between them the tests cover the value each transforMode gives, a row missing a field, a row
 * that is not JSON, the column list when the first row fails, and split's divider taken literally.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * TransformationIgnite (TransUtil): each transforMode gives the new field value, and the output package has a
 * column for each.
 */
public class TransformationIgniteTest {

    @Test
    public void eachTransforModeGivesTheNewFieldAndIsKillEmptiesTheInput() throws Exception {
        Ignite ignite = TestCluster.client();
        String in = Upstream.put(ignite, "a:12,b:12,x:4,y:4,s:12",
                "{'a':'ab','b':'cd','x':'2','y':'','s':'p q r'}");
        // isKill 1 asks for the input to be cleared after the run, which the last assertion
        // checks; the entry with no transforMode copies b as it is.
        WorkFlowParameter trans = Upstream.step("trans", "{'isKill':'1','transformationList':["
                + "{'transforMode':'1','fieldName':'a,b','fieldlableName':'merged','fieldType':12,'separator':'-'},"
                + "{'transforMode':'2','fieldName':'x,y,x','fieldlableName':'sum','fieldType':8},"
                + "{'transforMode':'3','fieldName':'x,y','fieldlableName':'avg','fieldType':8,'fieldFormat':'0.0'},"
                + "{'transforMode':'4','fieldName':'s','fieldlableName':'split','fieldType':12,'division':' ','retain':'3,1','separator':'/'},"
                + "{'transforMode':'7','fieldName':'a','fieldlableName':'replaced','fieldType':12,'replaceSource':'a,ab','replaceTarget':'1,2'},"
                + "{'transforMode':'8','fieldlableName':'constant','fieldType':4,'evaluationValue':'7'},"
                + "{'fieldName':'b','fieldlableName':'copied','fieldType':12}]}", "in1", in);
        new TransformationIgnite().actionCall(trans);
        List<Map> rows = Upstream.rows(ignite, trans.getPluginCacheName());
        assertEquals(1, rows.size());
        Map row = rows.get(0);
        // Mode 1 joins a and b with the separator: "ab" + "-" + "cd".
        assertEquals("ab-cd", row.get("merged"));
        // x is named twice and y is empty, so the sum is 2 + 2 = 4, written with two decimals.
        assertEquals("4.00", row.get("sum"));
        // The average divides the 2 of x by both fields, giving 1, which the format 0.0 writes as
        // 1.0.
        assertEquals("1.0", row.get("avg"));
        // "p q r" splits on the space into p, q, r; retain 3,1 takes the third and then the first
        // piece, joined by "/".
        assertEquals("r/p", row.get("split"));
        // ab must end as 2 and not as 1b, so the pair a to 1 does not rewrite the value before the
        // pair ab to 2 applies.
        assertEquals("2", row.get("replaced"));
        assertEquals("7", row.get("constant"));
        assertEquals("cd", row.get("copied"));
        assertEquals("1", trans.getResponseMap().get("status"));
        assertTrue(Upstream.rows(ignite, in).isEmpty());
    }

    @Test
    public void aFieldThatDoesNotExistMakesTheRowAnError() throws Exception {
        Ignite ignite = TestCluster.client();
        // The second row has no field a, so its replacement fails.
        String in = Upstream.put(ignite, "a:12", "{'a':'ab'}", "{'b':'cd'}");
        WorkFlowParameter trans = Upstream.step("trans", "{'isKill':'0','transformationList':["
                + "{'transforMode':'7','fieldName':'a','fieldlableName':'a','fieldType':12,'replaceSource':'b','replaceTarget':'c'}]}",
                "in1", in);
        new TransformationIgnite().actionCall(trans);
        List<Map> rows = Upstream.rows(ignite, trans.getPluginCacheName());
        assertEquals(1, rows.size());
        assertEquals("ac", rows.get(0).get("a"));
        // Only the first row reaches the output; the other row counts as an error, and status
        // turns to "0".
        assertEquals(1, trans.getResponseMap().get("outPutDataNum"));
        assertEquals(1, trans.getResponseMap().get("errorNum"));
        assertEquals("0", trans.getResponseMap().get("status"));
        // With isKill 0 both input rows stay in the cache.
        assertEquals(2, Upstream.rows(ignite, in).size());
    }

    @Test
    public void aRowThatIsNotJsonFailsThePackage() throws Exception {
        Ignite ignite = TestCluster.client();
        String in = Upstream.put(ignite, "a:12", "{'a':'ab'}", "{'a':'cd'}");
        // Upstream.put stores one package, so the first entry holds both rows.
        Cache.Entry<String, DBDataPackage> entry = ignite.<String, DBDataPackage>cache(in).iterator().next();
        // The bad row goes between the two good ones.
        entry.getValue().getListDataJson().add(1, "not json");
        // Stores the edited package back under its key, so the step reads all three rows.
        ignite.<String, DBDataPackage>cache(in).put(entry.getKey(), entry.getValue());
        WorkFlowParameter trans = Upstream.step("trans", "{'isKill':'0','transformationList':["
                + "{'fieldName':'a','fieldlableName':'a','fieldType':12}]}", "in1", in);
        new TransformationIgnite().actionCall(trans);
        Map<String, Object> response = trans.getResponseMap();
        // Of three rows one is output and two are errors, so the failure counts more than the bad
        // row alone; the values are joined into one string so a mismatch shows all three.
        assertEquals("[1, 2, 0]", "[" + response.get("outPutDataNum") + ", " + response.get("errorNum") + ", " + response.get("status") + "]");
    }

    @Test
    public void theColumnsAfterATransformationTheFirstRowFailsInAreKept() throws Exception {
        Ignite ignite = TestCluster.client();
        // abc is not a number, so the sum fails in the first row while the second row passes.
        String in = Upstream.put(ignite, "x:12", "{'x':'abc'}", "{'x':'2'}");
        WorkFlowParameter trans = Upstream.step("trans", "{'isKill':'0','transformationList':["
                + "{'transforMode':'2','fieldName':'x','fieldlableName':'sum','fieldType':8},"
                + "{'fieldName':'x','fieldlableName':'copied','fieldType':12}]}", "in1", in);
        new TransformationIgnite().actionCall(trans);
        // Reads the package itself rather than its rows, to see its column list.
        DBDataPackage out = ignite.<String, DBDataPackage>getOrCreateCache(trans.getPluginCacheName()).iterator().next().getValue();
        // Both columns are kept although the first row failed at the first transformation, and
        // copied stays after sum.
        assertEquals(2, out.getDataColumnList().size());
        assertEquals("copied", out.getDataColumnList().get(1).getFieldlableName());
        // Output row 0 comes from the second input row, where x is 2.
        assertEquals("2", JSON.parseObject(out.getListDataJson().get(0)).get("copied"));
    }

    @Test
    public void splitTakesTheDivisionAsPlainText() throws Exception {
        Ignite ignite = TestCluster.client();
        String in = Upstream.put(ignite, "host:12,path:12", "{'host':'www.example.org','path':'a|bc|d'}");
        // The dividers . and | have a special meaning in regular expressions; the expected values
        // show the split treats them as plain characters.
        WorkFlowParameter trans = Upstream.step("trans", "{'isKill':'1','transformationList':["
                + "{'transforMode':'4','fieldName':'host','fieldlableName':'host','fieldType':12,'division':'.','retain':'2'},"
                + "{'transforMode':'4','fieldName':'path','fieldlableName':'path','fieldType':12,'division':'|','retain':'2,3','separator':'-'}]}",
                "in1", in);
        new TransformationIgnite().actionCall(trans);
        Map row = Upstream.rows(ignite, trans.getPluginCacheName()).get(0);
        assertEquals("example", row.get("host"));
        // a|bc|d gives a, bc and d; retain 2,3 joined by - gives bc-d.
        assertEquals("bc-d", row.get("path"));
    }
}
