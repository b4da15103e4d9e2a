/*
 * Tests BaseCall's task dispatch and merge rules using CountingCall, a plugin whose tasks each
 * return a count map from setLogMapOne plus whether they ran on a client node. runTask is expected
 * to send the tasks to server nodes, merge their maps into the parameter's response map and set
 * status. It must honour the request's rungroup and the fileType 00000105 source node. The
 * remaining tests call mergeMapLog, getWork, getTaskTotal and getClusterGroupByIps directly.
 */
package com.weltedex.plugin;

import com.weltedex.TestCluster;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.Ignition;
import org.apache.ignite.lang.IgniteCallable;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Task dispatch through BaseCall.runTask, and the rules it rests on.
 */
public class BaseCallTest {

    /** A plugin whose tasks each report one read row and the name of the node they ran on. */
    static class CountingCall extends BaseCall {
        /**
         * The number of tasks generateTask builds. With 0 it returns an empty collection.
         */
        private final int tasks;

        CountingCall(int tasks) {
            this.tasks = tasks;
        }

        @Override
        public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
            runTask(workFlowParameter);
            return workFlowParameter;
        }

        @Override
        public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) {
            List<IgniteCallable<Map>> list = new ArrayList<>();
            for (int i = 0; i < tasks; i++) {
                list.add(() -> {
                    // Every task reports the same counts with status "1". Three tasks must add up
                    // to readNum 3 and outPutDataNum 3 in the merged response map.
                    Map map = setLogMapOne(1, 1, 1, 0, 0, "1");
                    // This is evaluated on the node that runs the task. The test requires false
                    // for every result, so runTask must not run tasks on the client node that
                    // TestCluster starts.
                    map.put("client", Ignition.localIgnite().configuration().isClientMode());
                    return map;
                });
            }
            return list;
        }
    }

    @Test
    public void tasksRunOnTheRunGroupAndTheirCountsAreMerged() throws Exception {
        TestCluster.client();
        WorkFlowParameter parameter = TestCluster.parameter("counting", "{}");
        Collection<Map> results = new CountingCall(3).runTask(parameter);
        assertEquals(3, results.size());
        for (Map one : results) {
            assertEquals(false, one.get("client"));
        }
        assertEquals(3, parameter.getResponseMap().get("readNum"));
        assertEquals(3, parameter.getResponseMap().get("outPutDataNum"));
        assertEquals("1", parameter.getResponseMap().get("status"));

        WorkFlowParameter empty = TestCluster.parameter("counting", "{}");
        // Zero tasks still end with status "1" and readNum 0, unlike mergeMapLog on an empty list,
        // which gives status 0.
        new CountingCall(0).runTask(empty);
        assertEquals("1", empty.getResponseMap().get("status"));
        assertEquals(0, empty.getResponseMap().get("readNum"));
    }

    @Test
    public void fileType00000105RunsOnTheSourceNodeAndAnUnknownGroupFails() throws Exception {
        TestCluster.client();
        WorkFlowParameter parameter = TestCluster.parameter("counting",
                "{\"fileType\":\"00000105\",\"fileSourceMap\":{\"ip\":\"127.0.0.1\"}}");
        parameter.getRequestMap().put("rungroup", "[\"192.0.2.1\"]");
        new CountingCall(1).runTask(parameter);
        assertEquals(1, parameter.getResponseMap().get("readNum"));

        WorkFlowParameter nowhere = TestCluster.parameter("counting", "{}");
        nowhere.getRequestMap().put("rungroup", "[\"192.0.2.1\"]");
        try {
            new CountingCall(1).runTask(nowhere);
            fail("a run group without a node must fail");
        } catch (Exception expected) {
            assertEquals("0", nowhere.getResponseMap().get("status"));
        }
    }

    @Test
    public void mergeMapLogMakesStatusZeroOnANullMapOrAFailedTask() {
        CountingCall call = new CountingCall(0);
        // readNum is the first argument: maps with 2 and 3 merge to readNum 5, and two maps with
        // status "1" merge to status 1.
        Map ok = call.setLogMapOne(2, 2, 2, 1, 0, "1");
        assertEquals(Integer.valueOf(1), call.mergeMapLog(Arrays.asList(ok, call.setLogMapOne(3, 0, 0, 0, 0, "1"))).get("status"));
        assertEquals(Integer.valueOf(5), call.mergeMapLog(Arrays.asList(ok, call.setLogMapOne(3, 0, 0, 0, 0, "1"))).get("readNum"));
        // A null entry, a map with status "0", a null list and an empty list each make the merged
        // status 0.
        assertEquals(Integer.valueOf(0), call.mergeMapLog(Arrays.asList(ok, null)).get("status"));
        assertEquals(Integer.valueOf(0), call.mergeMapLog(Arrays.asList(ok, call.setLogMapOne(0, 0, 0, 0, 0, "0"))).get("status"));
        assertEquals(Integer.valueOf(0), call.mergeMapLog(null).get("status"));
        assertEquals(Integer.valueOf(0), call.mergeMapLog(Collections.emptyList()).get("status"));
    }

    @Test
    public void getWorkAndGetTaskTotalSplitInOrder() {
        BaseIgniteUtil util = new BaseIgniteUtil(new WorkFlowParameter());
        List<Object> ten = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        // getWork's second argument is a group count. For ten items and 4 groups each group takes
        // ceil(10/4)=3, giving 3, 3, 3 and 1. For 2 groups there are 2 groups of 5, and 20 groups
        // give 10 singletons, never more groups than items.
        List<List<Object>> work = util.getWork(ten, 4);
        assertEquals(Arrays.asList(Arrays.asList(0, 1, 2), Arrays.asList(3, 4, 5), Arrays.asList(6, 7, 8), Arrays.asList(9)), work);
        assertEquals(2, util.getWork(ten, 2).size());
        assertEquals(10, util.getWork(ten, 20).size());
        // getTaskTotal's second argument is a chunk size: seven items in chunks of 3 give 3, 3 and
        // 1, and an empty list gives no chunks.
        List<List<Object>> packages = util.getTaskTotal(new ArrayList<>(ten.subList(0, 7)), 3);
        assertEquals(Arrays.asList(Arrays.asList(0, 1, 2), Arrays.asList(3, 4, 5), Arrays.asList(6)), packages);
        assertTrue(util.getTaskTotal(new ArrayList<>(), 3).isEmpty());
    }

    @Test
    public void getClusterGroupByIpsWithoutAMatchingNodeFails() throws Exception {
        Ignite ignite = TestCluster.client();
        WorkFlowParameter parameter = TestCluster.parameter("counting", "{}");
        BaseIgniteUtil util = new BaseIgniteUtil(parameter);
        assertEquals(1, util.getClusterGroupByIps(ignite, Collections.singletonList("127.0.0.1"), parameter).nodes().size());
        for (List<String> ips : Arrays.asList(Collections.singletonList("192.0.2.1"), new ArrayList<String>(), (List<String>) null)) {
            try {
                util.getClusterGroupByIps(ignite, ips, parameter);
                fail("no node for " + ips);
            } catch (Exception expected) {
                assertTrue(expected.getMessage().contains("找不到"));
            }
        }
    }
}
