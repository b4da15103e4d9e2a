package com.weltedex.util;

import com.weltedex.TestCluster;
import com.weltedex.entity.contants.ClusterNodeInfo;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClusterNodeUtilTest {

    @Test
    public void metricsOfARunningSlave() throws Exception {
        TestCluster.client();
        ClusterNodeInfo info = ClusterNodeUtil.getClusterNodeInfo("127.0.0.1");
        assertEquals(Runtime.getRuntime().availableProcessors(), info.getTotalCpus());
        assertTrue(info.getHeapMemoryUsed() > 0);
        // Expects a number, a space and a unit, such as "512 B" or "1.5 GB".
        assertTrue(info.getMemoryTotal(), info.getMemoryTotal().matches("[0-9.]+ [KMG]?B"));
    }
}
