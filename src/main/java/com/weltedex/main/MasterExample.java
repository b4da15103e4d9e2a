package com.weltedex.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.ignite.Ignition;

/**
 * The workflow master's part, in its shortest form: reads a JSON file holding a list of steps
 * ({"entry": class name, "parameter": its actionCall parameter}), runs each step's actionCall in order in
 * this one client node, and prints each response map (or result) as JSON.
 */
public class MasterExample {

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        try {
            for (Object one : JSON.parseArray(text)) {
                JSONObject step = (JSONObject) one;
                Class<?> entry = Class.forName(step.getString("entry"));
                Method actionCall = null;
                for (Method method : entry.getMethods()) {
                    if ("actionCall".equals(method.getName()) && method.getParameterCount() == 1) {
                        actionCall = method;
                    }
                }
                Object parameter = step.getJSONObject("parameter").toJavaObject(actionCall.getParameterTypes()[0]);
                Object result = actionCall.invoke(entry.getDeclaredConstructor().newInstance(), parameter);
                if (parameter instanceof WorkFlowParameter) {
                    result = ((WorkFlowParameter) parameter).getResponseMap();
                }
                System.out.println(step.getString("entry") + " => " + JSON.toJSONString(result));
            }
        } finally {
            Ignition.stopAll(true);
        }
    }
}
