/*
 * Tests RmduplicateIgnite reducing rows with equal values in the duplicateConditionList fields to
 * one row per group. The uiDupRetainConditionList rules choose what survives: a row-mode rule
 * picks a whole row by the max or min of a field, and column-mode rules set single fields from the
 * group. INFO holds the shared input name, key and output columns, and each test adds its own
 * retain rules.
 */
package com.weltedex.plugin.output;

import com.weltedex.TestCluster;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * RmduplicateIgnite (RmDuplicateUtil): rows duplicate on the condition fields are cut to one.
 */
public class RmduplicateIgniteTest {

    /**
     * Key field k; the output columns are k and t as VARCHAR (12) and score and n as INTEGER (4).
     */
    private static final String INFO = "'inValue':'in1','duplicateConditionList':[{'fieldName':'k'}],'rmDuplicateInfoList':["
            + "{'fieldlableName':'k','fieldType':12},{'fieldlableName':'score','fieldType':4},"
            + "{'fieldlableName':'n','fieldType':4},{'fieldlableName':'t','fieldType':12}]";

    @Test
    public void duplicatesAreCutToOneKeptByRowMaxColumnMinAndColumnRandom() throws Exception {
        Ignite ignite = TestCluster.client();
        // Two rows share k 'a' and one has k 'c', so three rows are read and two come out.
        String in = Upstream.put(ignite, "k:12,score:4,n:4,t:12", "{'k':'a','score':'5','n':'1','t':'b'}",
                "{'k':'a','score':'10','n':'3','t':'a'}", "{'k':'c','score':'1','n':'1','t':'z'}");
        WorkFlowParameter dedup = Upstream.step("rmduplicate", "{" + INFO + ",'uiDupRetainConditionList':["
                + "{'fieldName':'score','retainMode':'row','handleMode':'max'},"
                + "{'fieldName':'n','retainMode':'column','handleMode':'min'},"
                + "{'fieldName':'t','retainMode':'column','handleMode':'random'}]}", "in1", in);
        new RmduplicateIgnite().actionCall(dedup);
        List<Map> rows = Upstream.rows(ignite, dedup.getPluginCacheName());
        rows.sort(Comparator.comparing(row -> row.get("k").toString()));
        assertEquals(2, rows.size());
        // the row of the larger score, with the smaller n and the t kept first (the larger one)
        assertEquals("10", rows.get(0).get("score"));
        // Row max picks the second row (score 10 over 5), and column min sets n to 1 from the
        // first row in place of the second row's 3.
        assertEquals("1", rows.get(0).get("n"));
        assertEquals("b", rows.get(0).get("t"));
        // Group c has only one row, which comes out unchanged.
        assertEquals("z", rows.get(1).get("t"));
        assertEquals(3, dedup.getResponseMap().get("readNum"));
        assertEquals(2, dedup.getResponseMap().get("outPutDataNum"));
    }

    @Test
    public void rowMinKeepsTheSmallerRowAndAnUnknownRetainFieldIsAnError() throws Exception {
        Ignite ignite = TestCluster.client();
        // Both rows share k 'a', with scores 10 and 9.
        String in = Upstream.put(ignite, "k:12,score:4", "{'k':'a','score':'10'}", "{'k':'a','score':'9'}");
        WorkFlowParameter min = Upstream.step("rmduplicate", "{" + INFO + ",'uiDupRetainConditionList':["
                + "{'fieldName':'score','retainMode':'row','handleMode':'min'}]}", "in1", in);
        new RmduplicateIgnite().actionCall(min);
        assertEquals("9", Upstream.rows(ignite, min.getPluginCacheName()).get(0).get("score"));

        WorkFlowParameter unknown = Upstream.step("rmduplicate", "{" + INFO + ",'uiDupRetainConditionList':["
                + "{'fieldName':'nosuch','retainMode':'row','handleMode':'max'}]}", "in1", in);
        new RmduplicateIgnite().actionCall(unknown);
        assertEquals(1, unknown.getResponseMap().get("errorNum"));
        assertEquals("0", unknown.getResponseMap().get("status"));
        assertEquals("10", Upstream.rows(ignite, unknown.getPluginCacheName()).get(0).get("score"));
    }

    @Test
    public void keysOfSeveralFieldsDifferWhereTheirValuesDo() throws Exception {
        Ignite ignite = TestCluster.client();
        // Joined as text, k and t give 'abc' for both rows, but as separate key fields they
        // differ. The retain list is empty, so both rows should come out.
        String in = Upstream.put(ignite, "k:12,t:12", "{'k':'ab','t':'c'}", "{'k':'a','t':'bc'}");
        WorkFlowParameter dedup = Upstream.step("rmduplicate", "{" + INFO.replace("[{'fieldName':'k'}]", "[{'fieldName':'k'},{'fieldName':'t'}]")
                + ",'uiDupRetainConditionList':[]}", "in1", in);
        new RmduplicateIgnite().actionCall(dedup);
        assertEquals(2, Upstream.rows(ignite, dedup.getPluginCacheName()).size());
    }
}
