package com.weltedex.main;

import com.weltedex.TestCluster;
import org.apache.ignite.Ignite;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.lang.IgniteCallable;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A slave started through StartSlave in a child JVM joins the cluster that ZooKeeper (scripts/servers.sh) holds,
 * and a client node built from the same configs/ignite-zookeeper.xml runs a callable on it.
 */
public class StartSlaveTest {

    @Test
    public void slaveJoinsAndRunsACallable() throws Exception {
        Ignite client = TestCluster.client();
        ClusterGroup servers = client.cluster().forServers();
        // Exactly one server node, the slave. The client node is not counted among servers.
        assertEquals(1, servers.nodes().size());
        assertTrue(servers.node().addresses().contains("127.0.0.1"));
        // The callable returns the working directory of the node it runs on. Equality shows the
        // slave runs in this test's directory.
        String where = client.compute(servers).call((IgniteCallable<String>) () -> new File(".").getCanonicalPath());
        assertEquals(new File(".").getCanonicalPath(), where);
    }
}
