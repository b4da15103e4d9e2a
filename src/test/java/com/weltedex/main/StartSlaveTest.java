package com.weltedex.main;

import com.weltedex.common.tool.FileUtil;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.lang.IgniteCallable;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A slave started through StartSlave in a child JVM joins the cluster that ZooKeeper (scripts/servers.sh) holds,
 * and a client node built from the same configs/ignite-zookeeper.xml runs a callable on it.
 */
public class StartSlaveTest {

    /** Starts StartSlave in a child JVM and waits for its start line. */
    public static Process startSlave() throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(Files.readAllLines(Paths.get("configs", "jvm.options")));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(StartSlave.class.getName());
        Process slave = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(slave.getInputStream()));
        String line;
        while ((line = out.readLine()) != null) {
            if (line.contains("Slave Start successfully.")) {
                Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
                drain.setDaemon(true);
                drain.start();
                return slave;
            }
        }
        throw new IllegalStateException("slave exited without joining");
    }

    @Test
    public void slaveJoinsAndRunsACallable() throws Exception {
        Process slave = startSlave();
        IgniteConfiguration cfg = (IgniteConfiguration) Ignition.loadSpringBean(
                FileUtil.getFilePath("ignite-zookeeper.xml", "configs/"), "ZookeeperIgniteConfiguration");
        cfg.setClientMode(true);
        try (Ignite client = Ignition.start(cfg)) {
            ClusterGroup servers = client.cluster().forServers();
            assertEquals(1, servers.nodes().size());
            assertTrue(servers.node().addresses().contains("127.0.0.1"));
            String where = client.compute(servers).call((IgniteCallable<String>) () -> new File(".").getCanonicalPath());
            assertEquals(new File(".").getCanonicalPath(), where);
        } finally {
            slave.destroy();
            slave.waitFor();
        }
    }
}
