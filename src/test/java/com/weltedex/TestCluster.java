package com.weltedex;

import com.weltedex.main.StartSlave;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.ignite.Ignite;

/**
 * Test set-up shared by the job tests: one slave started through StartSlave in a child JVM (as the README
 * runs it), the master's client node from BaseIgniteUtil, and workflow parameters as the master fills them.
 */
public final class TestCluster {

    private static Process slave;

    private TestCluster() {
    }

    /** Starts StartSlave in a child JVM with this JVM's class path and waits for its start line. */
    public static Process startSlave() throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Each line of configs/jvm.options, read relative to the working directory, becomes one
        // JVM argument.
        cmd.addAll(Files.readAllLines(Paths.get("configs", "jvm.options")));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(StartSlave.class.getName());
        // Errors are merged into the output, so one reader sees the start line and the child never
        // blocks on a full error pipe.
        Process started = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(started.getInputStream()));
        String line;
        while ((line = out.readLine()) != null) {
            if (line.contains("Slave Start successfully.")) {
                // After the start line the output must keep being read, or the child blocks once
                // the pipe fills. -Dslave.log=true echoes it.
                Thread drain = new Thread(() -> {
                    try {
                        String rest;
                        while ((rest = out.readLine()) != null) {
                            if (Boolean.getBoolean("slave.log")) {
                                System.out.println("[slave] " + rest);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
                // A daemon, so this reader does not keep the test JVM alive.
                drain.setDaemon(true);
                drain.start();
                return started;
            }
        }
        // Reached when the child closes its output before printing the start line. A child that
        // hangs without printing blocks the loop instead.
        throw new IllegalStateException("slave exited without joining");
    }

    /** The master's client node, with one slave running for the whole test JVM. */
    public static synchronized Ignite client() throws Exception {
        // synchronized together with this check starts one slave per JVM, and the shutdown hook
        // destroys it on exit.
        if (slave == null) {
            slave = startSlave();
            Process toStop = slave;
            Runtime.getRuntime().addShutdownHook(new Thread(toStop::destroy));
        }
        return BaseIgniteUtil.getZkpIgniteClient();
    }

    /** A workflow parameter as the master fills it: run group 127.0.0.1, the output cache named after outValue. */
    public static WorkFlowParameter parameter(String pluginName, String pluginPara) {
        WorkFlowParameter parameter = new WorkFlowParameter();
        // Example: pluginName "excel" with runId 123 gives the plugin cache "excel_out$123" and
        // the workflow cache "wf_test$123".
        String runId = Long.toString(System.nanoTime());
        parameter.setWfCode("wf_test");
        parameter.setWfRunId(runId);
        parameter.setUseSystem("etl");
        parameter.setPluginName(pluginName);
        parameter.setActivitiNodeId(pluginName + "_node");
        parameter.setOutValue(pluginName + "_out");
        parameter.setPluginCacheName(pluginName + "_out$" + runId);
        parameter.setWfCacheName("wf_test$" + runId);
        // rungroup is a JSON array given as text.
        parameter.getRequestMap().put("rungroup", "[\"127.0.0.1\"]");
        parameter.getRequestMap().put("pluginPara", pluginPara);
        return parameter;
    }
}
