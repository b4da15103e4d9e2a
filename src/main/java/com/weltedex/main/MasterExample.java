package com.weltedex.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.ignite.Ignition;

/**
 * The workflow master's part, in its shortest form: reads a JSON file holding a list of steps
 * ({"entry": class name, "parameter": its actionCall parameter}, or {"entry", "method": another method's name,
 * "args": its arguments}), runs each step in order in this one client node, and prints each response map (or
 * result) as JSON.
 */
public class MasterExample {

    public static void main(String[] args) throws Exception {
        // The steps file is the first argument, read as UTF-8.
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        try {
            for (Object one : JSON.parseArray(text)) {
                JSONObject step = (JSONObject) one;
                Class<?> entry = Class.forName(step.getString("entry"));
                // A step without "method" calls actionCall with its single "parameter".
                String name = step.containsKey("method") ? step.getString("method") : "actionCall";
                JSONArray stepArgs = step.containsKey("args") ? step.getJSONArray("args") : new JSONArray().fluentAdd(step.get("parameter"));
                Method stepMethod = null;
                // When several overloads share the name and argument count, the one getMethods
                // lists last wins. That order is unspecified. With no match stepMethod stays null
                // and the next loop throws.
                for (Method method : entry.getMethods()) {
                    if (name.equals(method.getName()) && method.getParameterCount() == stepArgs.size()) {
                        stepMethod = method;
                    }
                }
                Object[] values = new Object[stepArgs.size()];
                for (int i = 0; i < values.length; i++) {
                    // fastjson converts each JSON argument to the declared parameter type.
                    values[i] = stepArgs.getObject(i, stepMethod.getParameterTypes()[i]);
                }
                // Only single-argument calls can carry a WorkFlowParameter.
                Object parameter = values.length == 1 ? values[0] : null;
                // Each step gets a fresh instance, so the entry class needs a no-argument
                // constructor.
                Object result = stepMethod.invoke(entry.getDeclaredConstructor().newInstance(), values);
                // For a WorkFlowParameter, the printed result is its response map, not the return
                // value.
                if (parameter instanceof WorkFlowParameter) {
                    result = ((WorkFlowParameter) parameter).getResponseMap();
                }
                System.out.println(step.getString("entry") + " => " + JSON.toJSONString(result));
            }
        } finally {
            // Runs even when a step throws. It stops every Ignite node started in this JVM and
            // cancels their running jobs.
            Ignition.stopAll(true);
        }
    }
}
