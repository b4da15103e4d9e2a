/*
 * Turns a workflow step's ArcGIS settings into Ignite callables that each ask a remote ArcGIS
 * service to migrate one source table into one destination table. generateTask parses the plugin
 * parameters and builds source and destination connection maps through ArcGisUtil. It then pairs
 * the comma-separated source and destination table names by position. Each pair becomes a JSON
 * request held by its own callable, which posts it to the configured server and returns a log map
 * marking success or failure. actionCall passes the workflow parameter to the inherited runTask
 * and returns that same object.
 */
package com.weltedex.plugin.arcgis;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.utils.ArcGisUtil;
import com.weltedex.plugin.utils.HttpRequestUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.arcgis.ArcgisSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class ArcgisIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(ArcgisIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {

        super.runTask(workFlowParameter);

        return workFlowParameter;
    }


    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception{

        //初始化客户端参数
        ArcgisSet arcgisSet  = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(),ArcgisSet.class);

        ArcGisUtil arcgisUtil =new ArcGisUtil();
        // socketMap and paramsMap are shared by every loop pass, and each pass overwrites the
        // table keys, so only the JSON string made inside a pass fixes which pair a task sends.
        Map socketMap =new HashMap();
        Map paramsMap =new HashMap();
        socketMap.put("method","datamigrateToDB");
        String ip = ConfigHelper.getValue("arcgis.ServerIp");
        // Host and port come from configuration; a non-numeric port makes new Integer throw before
        // any task is built.
        int port = new Integer(ConfigHelper.getValue("arcgis.ServerPort"));

        //源端数据库
        Map<String,String> sourceDsmap = arcgisSet.getDataSourceMap();
        //源表名
        String  sourceTables =arcgisSet.getTableName();
        //数据库类型
        String dbType =arcgisSet.getDbType();
        String[] sourceTableArray = sourceTables.split(",");
        //组装源端数据
        Map sourceDataMap =arcgisUtil.arcGisDataSource(sourceDsmap,"0");

        //目标端数据库
        Map<String,String> destDataSourceMap = arcgisSet.getDestDataSourceMap() != null ? arcgisSet.getDestDataSourceMap() : sourceDsmap;
        //新表名
        String  destTables =arcgisSet.getDestTables();
        //目标端数据库类型
        String  destDbType =arcgisSet.getDestDbType();
        String[] destTableArray =destTables.split(",");
        //组装目标端数据
        Map destDataMap =arcgisUtil.arcGisDataSource(destDataSourceMap,"1");



        //定义最终任务list
        Collection<IgniteCallable<Map>> igniteTasks =new ArrayList<>();

        // Tasks are made only when both lists have the same length. For example "a,b" against
        // "x,y" yields two tasks, a to x and b to y, while "a,b" against "x" yields an empty
        // collection and nothing runs.
        if(sourceTableArray  !=null && sourceTableArray.length>0 && destTableArray !=null && destTableArray.length >0 && sourceTableArray.length ==destTableArray.length){

            for (int i = 0; i <sourceTableArray.length; i++) {
                //初始化资源端
                String sourceTable = sourceTableArray[i];
                String destTable =  destTableArray[i];
                sourceDataMap.put("sourcetable",sourceTable);
                paramsMap.putAll(sourceDataMap);
                //目标端
                destDataMap.put("newtable",destTable);
                paramsMap.putAll(destDataMap);
                socketMap.put("params",paramsMap);
                // Serializing here, outside the lambda, freezes the current pair, since the shared
                // maps change on the next pass.
                String jsonstr = JSON.toJSONString(socketMap);
                igniteTasks.add((IgniteCallable<Map> & Serializable)() -> {
                    //发送写的参数
                    String restr = HttpRequestUtil.sendPostParam("http://"+ip+":"+port+"/datamanagement","data="+jsonstr);

                    if ("1".equals(restr)) {
                        logger.info(workFlowParameter.getPluginName() + "  执行成功！  ", workFlowParameter.getWfCode(),
                                workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    }else {
                        logger.info(workFlowParameter.getPluginName() + "  执行失败！失败原因： "+(restr==null?"":restr),
                                workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    }

                    // Only a reply of exactly "1" counts as success. In the argument order
                    // CloudFileToFTPIgnite uses for read, input, output, error and reject counts,
                    // success reports one read and one output, and anything else reports one read
                    // and one error.
                    return "1".equals(restr) ? setLogMapOne(1, 0, 1, 0, 0, "1") : setLogMapOne(1, 0, 0, 1, 0, "0");
                });

            }


        }

        return  igniteTasks;
    }


}
