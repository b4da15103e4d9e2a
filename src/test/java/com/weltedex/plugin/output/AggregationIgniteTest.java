/*
 * Tests that AggregationIgnite joins a 'main' upstream cache with an 'other' one on pairs of
 * fields and writes each main row, with the chosen columns, into the step's plugin cache. Each
 * test stores both inputs with Upstream.put, builds the step with Upstream.step and runs
 * actionCall. It then reads the output rows back and sorts them by name so the assertions can
 * index them. The andOr value decides the join: and-joined pairs must all match, while for
 * or-joined pairs one match is enough.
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
import static org.junit.Assert.assertNull;

/**
 * AggregationIgnite (AggregationUtil): two inputs joined on the condition fields, with the set's columns.
 */
public class AggregationIgniteTest {

    /**
     * Output columns: name is taken from the main input and score from the other input; 12 is the
     * java.sql.Types code for VARCHAR, the same code used in the column specs given to
     * Upstream.put.
     */
    private static final String COLUMNS = "'aggregationsList':["
            + "{'inValueSource':'main','fieldName':'name','fieldlableName':'name','fieldType':12},"
            + "{'inValueSource':'other','fieldName':'score','fieldlableName':'score','fieldType':12}]";

    /**
     * Fixture for the first two tests: main rows (1,a), (2,b), (3,c) against other rows (1,a),
     * (2,x), (9,c), so id matches rows 1 and 2, kind matches rows 1 and 3, and only row 1 matches
     * both. Status "1" with three rows out shows that every main row stays, joined or not.
     */
    private static List<Map> aggregate(Ignite ignite, String conditions) throws Exception {
        String main = Upstream.put(ignite, "id:12,kind:12,name:12", "{'id':'1','kind':'a','name':'x'}",
                "{'id':'2','kind':'b','name':'y'}", "{'id':'3','kind':'c','name':'z'}");
        String other = Upstream.put(ignite, "pid:12,pkind:12,score:12", "{'pid':'1','pkind':'a','score':'90'}",
                "{'pid':'2','pkind':'x','score':'80'}", "{'pid':'9','pkind':'c','score':'70'}");
        WorkFlowParameter aggregation = Upstream.step("aggregation", "{'inValuePK':'main','aggregationConditionList':{'other':["
                + conditions + "]}," + COLUMNS + "}", "main", main, "other", other);
        new AggregationIgnite().actionCall(aggregation);
        assertEquals("1", aggregation.getResponseMap().get("status"));
        List<Map> rows = Upstream.rows(ignite, aggregation.getPluginCacheName());
        // Names x, y, z sort in id order, so indexes 0, 1, 2 stand for ids 1, 2, 3.
        rows.sort(Comparator.comparing(row -> row.get("name").toString()));
        assertEquals(3, rows.size());
        return rows;
    }

    @Test
    public void rowsJoinWhereAllAndFieldsMatch() throws Exception {
        List<Map> rows = aggregate(TestCluster.client(), "{'fieldName':'id','value':'pid','andOr':'and'},"
                + "{'fieldName':'kind','value':'pkind','andOr':'and'}");
        assertEquals("90", rows.get(0).get("score"));
        // y and z match on at most one of the two and-joined pairs, so they keep their row with no
        // score.
        assertNull(rows.get(1).get("score"));
        assertNull(rows.get(2).get("score"));
    }

    @Test
    public void rowsJoinWhereOneOrFieldMatches() throws Exception {
        List<Map> rows = aggregate(TestCluster.client(), "{'fieldName':'id','value':'pid','andOr':'or'},"
                + "{'fieldName':'kind','value':'pkind','andOr':'or'}");
        // x matches on both pairs (90), y on id 2 (80), and z on kind c (70, from pid 9).
        assertEquals("90", rows.get(0).get("score"));
        assertEquals("80", rows.get(1).get("score"));
        assertEquals("70", rows.get(2).get("score"));
    }

    @Test
    public void rowsJoinOnlyWhereEachAndFieldMatches() throws Exception {
        Ignite ignite = TestCluster.client();
        // Joining the two fields as text gives 'abc' for both rows ('ab'+'c' and 'a'+'bc'), but
        // only y matches field by field, so the assertions tell a per-field join apart from one on
        // concatenated values.
        String main = Upstream.put(ignite, "id:12,kind:12,name:12", "{'id':'ab','kind':'c','name':'x'}",
                "{'id':'a','kind':'bc','name':'y'}");
        String other = Upstream.put(ignite, "pid:12,pkind:12,score:12", "{'pid':'a','pkind':'bc','score':'90'}");
        WorkFlowParameter aggregation = Upstream.step("aggregation", "{'inValuePK':'main','aggregationConditionList':{'other':["
                + "{'fieldName':'id','value':'pid','andOr':'and'},{'fieldName':'kind','value':'pkind','andOr':'and'}]},"
                + COLUMNS + "}", "main", main, "other", other);
        new AggregationIgnite().actionCall(aggregation);
        List<Map> rows = Upstream.rows(ignite, aggregation.getPluginCacheName());
        rows.sort(Comparator.comparing(row -> row.get("name").toString()));
        // x gets no score although its concatenated id and kind equal those of the other row.
        assertNull(rows.get(0).get("score"));
        assertEquals("90", rows.get(1).get("score"));
    }
}
