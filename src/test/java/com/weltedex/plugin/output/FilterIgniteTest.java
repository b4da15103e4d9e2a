/*
 * Tests FilterIgnite keeping the rows of in1 that meet its conditions and counting the others in
 * rejectNum. Each condition's andOr links it to the next one. In the first test the and-linked
 * pair is grouped before the or, so (id like a and score >= 10) or id = c1 holds.
 */
package com.weltedex.plugin.output;

import com.weltedex.TestCluster;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * FilterIgnite (FilterUtil): rows meeting the conditions go on, the others are counted out.
 */
public class FilterIgniteTest {

    /**
     * Column spec: id as VARCHAR (12) and score as INTEGER (4).
     */
    private static final String ROWS = "id:12,score:4";

    @Test
    public void onlyRowsMeetingAnAndGroupOrTheOrGroupGoOn() throws Exception {
        Ignite ignite = TestCluster.client();
        // a1 passes the and-pair (95 >= 10); a2 fails it (9) and is not c1; b1 is neither like a
        // nor c1; c1 passes by equality.
        String in = Upstream.put(ignite, ROWS, "{'id':'a1','score':'95'}", "{'id':'a2','score':'9'}",
                "{'id':'b1','score':'99'}", "{'id':'c1','score':'10'}");
        // (id like a and score >= 10) or id = c1
        WorkFlowParameter filter = Upstream.step("filter", "{'inValue':'in1','filterConditionList':["
                + "{'fieldName':'id','condition':'like','value':'a','andOr':'and'},"
                + "{'fieldName':'score','condition':'>=','value':'10','andOr':'or'},"
                + "{'fieldName':'id','condition':'=','value':'c1','andOr':''}]}", "in1", in);
        new FilterIgnite().actionCall(filter);
        List<Map> rows = Upstream.rows(ignite, filter.getPluginCacheName());
        assertEquals(2, rows.size());
        assertEquals("a1c1", rows.stream().map(r -> r.get("id").toString()).sorted().reduce("", String::concat));
        assertEquals(2, filter.getResponseMap().get("outPutDataNum"));
        // The two rows that fail every group are counted in rejectNum, not in errorNum.
        assertEquals(2, filter.getResponseMap().get("rejectNum"));
        assertEquals("1", filter.getResponseMap().get("status"));
    }

    @Test
    public void aMissingFieldIsEmptyAndAnUnknownComparisonIsAnError() throws Exception {
        Ignite ignite = TestCluster.client();
        String in = Upstream.put(ignite, ROWS, "{'id':'a1','score':'95'}");
        // The row has no field nosuch, which is read as empty, so the null test holds and the row
        // passes.
        WorkFlowParameter isNull = Upstream.step("filter", "{'inValue':'in1','filterConditionList':["
                + "{'fieldName':'nosuch','condition':'null','andOr':''}]}", "in1", in);
        new FilterIgnite().actionCall(isNull);
        assertEquals(1, Upstream.rows(ignite, isNull.getPluginCacheName()).size());

        WorkFlowParameter unknown = Upstream.step("filter", "{'inValue':'in1','filterConditionList':["
                + "{'fieldName':'score','condition':'~','value':'1','andOr':''}]}", "in1", in);
        new FilterIgnite().actionCall(unknown);
        assertEquals(0, Upstream.rows(ignite, unknown.getPluginCacheName()).size());
        assertEquals(1, unknown.getResponseMap().get("errorNum"));
        assertEquals("0", unknown.getResponseMap().get("status"));
    }
}
