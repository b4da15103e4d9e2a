/*
 * Runs work on an Ignite cluster that it joins through a ZooKeeper-based Spring configuration: it
 * starts one shared server node and one shared client node on demand, scans caches for their keys,
 * splits those keys into groups, and runs a set of callables on the server nodes whose addresses
 * match a list of IPs. The key-reading methods all follow the same path: a ScanQuery collects
 * every key, then generatorPackageKeyList, getWork or getTaskTotal divides the keys into groups.
 * Logging uses the workFlowParameter field, so the BaseSet overloads and getTaskNum need an
 * instance built with the one-argument constructor. The other methods reach the cluster through
 * the static igniteClient.
 */
package com.weltedex.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.weltedex.common.tool.FileUtil;
import com.weltedex.common.utils.IDGenerator;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.base.BaseSet;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.expiry.AccessedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterMetrics;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.ignite.lang.IgniteCallable;

/**
 * ignite 集群基础处理方法类
 */
public class BaseIgniteUtil {

    /**
     * One logger for the class; every call passes the workflow code, run id and calling system as
     * context.
     */
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(BaseIgniteUtil.class);

    /**
     * Supplies the plugin name and run context for log lines; it stays null when the no-argument
     * constructor is used.
     */
    private WorkFlowParameter workFlowParameter = null;

    /**
     * Shared server node, started once per class loader by getZkpIgniteServer and reused after
     * that.
     */
    public static Ignite igniteServer;

    /**
     * Shared client node, started once by getZkpIgniteClient; getZkpIgniteTempClient and the cache
     * helpers also return it.
     */
    public static Ignite igniteClient;

    /**
     * Use this constructor when calling methods that log, because they read the workflow context
     * from this field.
     */
    public BaseIgniteUtil(WorkFlowParameter workFlowParameter) {
        this.workFlowParameter = workFlowParameter;
    }

    public BaseIgniteUtil() {
    }

    /******************************************************************
     * 入缓存
     ******************************************************************/
    /**
     * 入缓存
     *
     * @param ignite 集群对象
     * @param workFlowParameter 工作流统一入参对象
     */
    public boolean putCacheValue(Ignite ignite,WorkFlowParameter workFlowParameter, Object objectPackage){
        // The value goes under a freshly generated ID, so repeated calls add entries and never
        // overwrite one.
        ignite.getOrCreateCache(workFlowParameter.getPluginCacheName()).put(IDGenerator.getID(),objectPackage);
        IgniteCache<String, String> cache = ignite.getOrCreateCache(workFlowParameter.getWfCacheName());
        //一对多的关系：在工作流缓存中记录所有的节点业务key：pluginCacheName
        cache.put(IDGenerator.getID(),workFlowParameter.getPluginCacheName());
        // Always true: a failure from a put reaches the caller as an exception, not as false.
        return true;
    }



    /**
     * Creates the cache if it does not exist yet and returns the key count reported by its
     * metrics, not a count from a scan.
     */
    public int getInValCacheKeyPackageNum(Ignite ignite, String cachekey){
        IgniteCache<String, List<DBDataPackage>> cache = ignite.getOrCreateCache(cachekey);
        return cache.metrics().getKeySize();
    }

    /**
     * Returns every key in cursor order; the always-true predicate lets the scan visit every
     * entry, and values are read but dropped.
     */
    public List<String> getInValCacheKeyPackage(Ignite ignite, String cachekey){
        List<String> perValKeyList = new ArrayList<>();
        IgniteCache<String, List<DBDataPackage>> cache = ignite.getOrCreateCache(cachekey);
        try (QueryCursor<Cache.Entry<String, List<DBDataPackage>>> cursor = cache.query(
                new ScanQuery(
                        (IgniteBiPredicate<String, Object> & Serializable) (k, v) -> true
                )
        )) {
            //循环将数据聚对，分包
            for (Cache.Entry<String, List<DBDataPackage>> cacheEntry : cursor) {
                perValKeyList.add(cacheEntry.getKey());
            }
        }
        return perValKeyList;
    }

    /**
     * Collects all keys, then groups them by size through getTaskTotal; for example, 10 keys with
     * packageSize 4 give groups of 4, 4 and 2.
     */
    public List<List<String>> getInValCacheKeyForPackageSizeList(Ignite ignite, String cachekey, int packageSize){
        List<Object> perValKeyList = new ArrayList<>();
        IgniteCache<String, List<DBDataPackage>> cache = ignite.getOrCreateCache(cachekey);
        try (QueryCursor<Cache.Entry<String, List<DBDataPackage>>> cursor = cache.query(
                new ScanQuery(
                        (IgniteBiPredicate<String, Object> & Serializable) (k, v) -> true
                )
        )) {
            //循环将数据聚对，分包
            for (Cache.Entry<String, List<DBDataPackage>> cacheEntry : cursor) {
                perValKeyList.add(cacheEntry.getKey());
            }
        }
        return (List<List<String>>)(List<?>) getTaskTotal(perValKeyList,packageSize);
    }

    /**
     * Collects all keys, then splits them into at most taskNum groups through getWork; the cast
     * only relabels the element type, since the keys are strings.
     */
    public List<List<String>> getInValCacheKeyForTaskNumList(Ignite ignite, String cachekey, int taskNum){
        List<Object> perValKeyList = new ArrayList<>();
        IgniteCache<String, List<DBDataPackage>> cache = ignite.getOrCreateCache(cachekey);
        try (QueryCursor<Cache.Entry<String, List<DBDataPackage>>> cursor = cache.query(
                new ScanQuery(
                        (IgniteBiPredicate<String, Object> & Serializable) (k, v) -> true
                )
        )) {
            //循环将数据聚对，分包
            for (Cache.Entry<String, List<DBDataPackage>> cacheEntry : cursor) {
                perValKeyList.add(cacheEntry.getKey());
            }
        }
        return (List<List<String>>)(List<?>) getWork(perValKeyList,taskNum);
    }

    /**
     * Splits keys by the per-computer task count from BaseSet when it is positive, and otherwise
     * puts all keys into one group.
     */
    public List<List<String>> getInValCacheKeyForTaskNumList(Ignite ignite, String cachekey, BaseSet baseset){
        List<Object> perValKeyList = new ArrayList<>();
        IgniteCache<String, List<DBDataPackage>> cache = ignite.getOrCreateCache(cachekey);
        try (QueryCursor<Cache.Entry<String, List<DBDataPackage>>> cursor = cache.query(
                new ScanQuery(
                        (IgniteBiPredicate<String, Object> & Serializable) (k, v) -> true
                )
        )) {
            //循环将数据聚对，分包
            for (Cache.Entry<String, List<DBDataPackage>> cacheEntry : cursor) {
                perValKeyList.add(cacheEntry.getKey());
            }
        }
        List dataTaskKeyList = new ArrayList<>();
        // The user setting applies only if BaseSet is present, its count is positive and the cache
        // has keys.
        if(baseset!=null&&baseset.getTaskNumPerComputer()>0&&perValKeyList.size()>0){
            dataTaskKeyList = getWork(perValKeyList,baseset.getTaskNumPerComputer());
            logger.info((workFlowParameter.getPluginName() + "  按用户设置分配任务量 !"),workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }else{
            // An empty cache gives an empty result and writes no log line.
            if (perValKeyList.size()>0){
                dataTaskKeyList.add(perValKeyList);
                logger.info((workFlowParameter.getPluginName() + "  按默认一个任务量执行 !"),workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        }
        return dataTaskKeyList;
    }



    /**
     * Same key scan as above, but the split is done by generatorPackageKeyList with a target of
     * taskNumber groups.
     */
    public List<List<Object>> getInValCacheKeyPackage(Ignite ignite, String cachekey, int taskNumber){
        List<Object> perValKeyList = new ArrayList<>();
        IgniteCache<String, List<DBDataPackage>> cache = ignite.getOrCreateCache(cachekey);
        try (QueryCursor<Cache.Entry<String, List<DBDataPackage>>> cursor = cache.query(
                new ScanQuery(
                        (IgniteBiPredicate<String, Object> & Serializable) (k, v) -> true
                )
        )) {
            //循环将数据聚对，分包
            for (Cache.Entry<String, List<DBDataPackage>> cacheEntry : cursor) {
                perValKeyList.add(cacheEntry.getKey());
            }
        }
        return generatorPackageKeyList(perValKeyList,taskNumber);
    }


    /**
     * The same choice as the BaseSet overload above: the user task count if it is valid, otherwise
     * one group holding all keys.
     */
    public List<List<Object>> getInValCacheKeyPackage(Ignite ignite, String cachekey, BaseSet baseset){
        List<Object> perValKeyList = new ArrayList<>();
        IgniteCache<String, List<DBDataPackage>> cache = ignite.getOrCreateCache(cachekey);
        try (QueryCursor<Cache.Entry<String, List<DBDataPackage>>> cursor = cache.query(
                new ScanQuery(
                        (IgniteBiPredicate<String, Object> & Serializable) (k, v) -> true
                )
        )) {
            //循环将数据聚对，分包
            for (Cache.Entry<String, List<DBDataPackage>> cacheEntry : cursor) {
                perValKeyList.add(cacheEntry.getKey());
            }
        }
        List dataTaskKeyList = new ArrayList<>();
        if(baseset!=null&&baseset.getTaskNumPerComputer()>0&&perValKeyList.size()>0){
            dataTaskKeyList = generatorPackageKeyList(perValKeyList,baseset.getTaskNumPerComputer());
            logger.info((workFlowParameter.getPluginName() + "  按用户设置分配任务量 !"),workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }else{
            if (perValKeyList.size()>0){
                dataTaskKeyList.add(perValKeyList);
                logger.info((workFlowParameter.getPluginName() + "  按默认一个任务量执行 !"),workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        }
        return dataTaskKeyList;
    }




    /**
     * Fills groups of ceil(size / taskNumber) keys in list order. For example, 10 keys and
     * taskNumber 3 give a group size of 4, so the groups are 4, 4 and 2. With taskNumber 4 the
     * size is 3, giving 3, 3, 3 and 1.
     */
    public List<List<Object>> generatorPackageKeyList(List cacheKeyList,int taskNumber){
        List<List<Object>> dataTaskKeyList = new ArrayList<>();
        int count = 0;
        List<Object> perDataTaskKeyList =  new ArrayList<>();
        //添加task任务
        if (taskNumber != 0 && cacheKeyList != null && cacheKeyList.size() > 0){
            // The size is kept as a double, so count % numPerTask compares a whole count against
            // the rounded-up size.
            double numPerTask = Math.ceil((double) cacheKeyList.size() / taskNumber);
            //循环将数据聚对，分包
            for (Object key : cacheKeyList) {
                perDataTaskKeyList.add(key);
                ++count;
                if (count % numPerTask == 0) {
                    dataTaskKeyList.add(perDataTaskKeyList);
                    perDataTaskKeyList =  new ArrayList<>();
                    count = 0;
                }

            }
            // Adds the last partial group; when the keys divide evenly it is already empty and is
            // skipped.
            if (perDataTaskKeyList !=null && perDataTaskKeyList.size() >0) {
                dataTaskKeyList.add(perDataTaskKeyList);
            }
        }
        // A taskNumber of zero, or a null or empty key list, returns an empty list.
        return dataTaskKeyList;
    }


    //getZkpIgniteClientConfiguration 客户端配置
    public static IgniteConfiguration getZkpIgniteClientConfiguration() throws Exception {
        //客户端模式
        Ignition.setClientMode(true);
        // The configuration comes from the Spring bean ZookeeperIgniteConfiguration in
        // configs/ignite-zookeeper.xml, and is then set to client mode itself, alongside the
        // global Ignition flag set above.
        IgniteConfiguration  cfg = null;
        try {
            String path = FileUtil.getFilePath("ignite-zookeeper.xml", "configs/");
            cfg = (IgniteConfiguration) Ignition.loadSpringBean(path, "ZookeeperIgniteConfiguration");
            cfg.setClientMode(true);
        } catch (Exception e) {
            // Passes the exception on unchanged to the caller, so a missing file or bean stops
            // startup.
            throw e;
        }

        return cfg;
     }

    //getZkpIgniteServerConfiguration 服务端启动配置
    public static IgniteConfiguration getZkpIgniteServerConfiguration() throws Exception {
        // Sets the global Ignition client flag, while the loaded configuration below is set to
        // server mode.
        Ignition.setClientMode(true);
        IgniteConfiguration cfg = null;
        try {
            String path = FileUtil.getFilePath("ignite-zookeeper.xml", "configs/");
            cfg = (IgniteConfiguration) Ignition.loadSpringBean(path, "ZookeeperIgniteConfiguration");
            // This configuration is marked as a server node, the only difference from the client
            // variant.
            cfg.setClientMode(false);
        }catch(Exception e){
            throw e;
        }
        return cfg;
    }

    //获取可被允许执行的节点
    public ClusterGroup getClusterGroupByIps(Ignite ignite,List<String> ipList,WorkFlowParameter workFlowParameter) throws Exception{
        // Gathers the IDs of server nodes that have any address equal to an entry in ipList, then
        // builds a group of only those nodes.
        ClusterGroup clusterGroup = null;
        if (ignite!=null && ipList!=null && ipList.size()>0){
            Collection<UUID> uuids= null;
            for (String ip:ipList) {
                // The whole node list is fetched again for each IP, and each node is checked
                // against that single IP.
                Collection<ClusterNode>nodes = ignite.cluster().nodes();
                for (ClusterNode node : nodes)
                    for (String destIp : node.addresses()){
                        // Client nodes are skipped even if their address matches, so tasks reach
                        // only server nodes.
                        if ((ip!=null && destIp!=null && ip.equals(destIp))&&!node.isClient()){
                           if (uuids==null){
                               uuids = new ArrayDeque<>();
                               uuids.add(node.id());
                               // Stops checking this node's other addresses after the first match;
                               // the outer loop still goes on to the next node.
                               break;
                           }else{
                               uuids.add(node.id());
                               break;
                           }
                        }
                    }
            }
            // No matching server node is an error: it is logged and thrown instead of returning an
            // empty group.
            if (uuids == null){
                     logger.error((workFlowParameter.getPluginName() + "  指定的组集群组中找不到任何可执行任务的节点！！"), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                     throw new Exception("  指定的组集群组中找不到任何可执行任务的节点！");
            }else{
                clusterGroup = ignite.cluster().forNodeIds(uuids);
            }
        }else{
            // A null Ignite instance, or a null or empty IP list, fails the same way.
            logger.error((workFlowParameter.getPluginName() + "  指定的组集群组中找不到任何可执行任务的节点！！"), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            throw new Exception("  指定的组集群组中找不到任何可执行任务的节点！");
        }
        return clusterGroup;
    }

    public static Ignite getZkpIgniteServer() throws Exception {
        // Starts the server node on the first call only; later calls return the same instance.
        if (igniteServer == null){
            IgniteConfiguration cfg = getZkpIgniteServerConfiguration();
            igniteServer = Ignition.start(cfg);
        }
        return igniteServer;
    }

    public static Ignite getZkpIgniteClient() throws Exception {
        // Starts the client node on the first call only; runTask and the lookups share this single
        // instance.
        if (igniteClient== null){
            IgniteConfiguration cfg = getZkpIgniteClientConfiguration();
            igniteClient = Ignition.start(cfg);
        }
        return igniteClient;
    }

    /**
     * Returns the same shared client; no separate or short-lived node is created here.
     */
    public static Ignite getZkpIgniteTempClient() throws Exception {
        return getZkpIgniteClient();
    }

    /*************************************************************************************
     * 基本的数据包装空间程序
     ***************************************************************************************/
    public List<List<Object>> getTaskTotal(List<Object> list, int packageSize) {
        //将原始空间按包处理成
        List<List<Object>> lists = Lists.newArrayList();
        // Turns a package size into a task count, then calls getWork. A packageSize of 0 makes the
        // ratio infinite, the int cast gives Integer.MAX_VALUE, and getWork caps it to one key per
        // group.
        if (list.size() > 0) {
            //处理出任务数量
            int num = (int) Math.ceil(Double.valueOf(list.size()) / packageSize);
            lists = getWork(list, num);
        }
        return lists;
    }

    /**
     * Cuts the list into consecutive slices of ceil(size / task_num) items, each copied into its
     * own ArrayList. The result can have fewer groups than task_num: 9 items in 4 tasks give
     * slices of 3, and the fourth start index is 9, which is out of range and skipped.
     */
    public List<List<Object>> getWork(List<Object> list, int task_num) {
        List<List<Object>> listWork = Lists.newArrayList();
        if (list != null) {

            int index = 0;
            // Caps the task count at the list size so that no slice is empty. An empty list caps
            // it to 0, so the loop does not run and the result is empty.
            if (task_num > list.size()) {
                task_num = list.size();
            }
            int num = (int) Math.ceil(Double.valueOf(list.size()) / task_num);
            for (int i = 0; i < task_num; i++) {
                int start = index;

                int end = index + num;
                if (start < list.size()) {

                    // Trims the last slice to the list end and returns early. For example, 10
                    // items in 3 tasks give slices 0 to 4, 4 to 8 and 8 to 10.
                    if (end > list.size()) {
                        listWork.add(new ArrayList(list.subList(start, list.size())));
                        return listWork;
                    } else {
                        listWork.add(new ArrayList(list.subList(start, end)));
                    }
                }
                index = end;

            }

        }
        return listWork;
    }

    /*************************************************************************************
     * 分配任务
     ***************************************************************************************/
    public double getTaskNum(IgniteCompute compute, BaseSet baseset, int totalPackage){
        // Falls back to 1 when there are no packages or no usable compute group.
        double taskNum = 1;
        // The default is packages per CPU over the whole group; for example, 100 packages on 16
        // CPUs gives ceil(6.25), which is 7.
        double maxTaskNum = Math.ceil((double)totalPackage / compute.clusterGroup().metrics().getTotalCpus());
        // The user per-computer setting is used only when it is positive, there are packages, and
        // it is below that per-CPU maximum.
        if(baseset!=null&&baseset.getTaskNumPerComputer()>0&&totalPackage>0&&(baseset.getTaskNumPerComputer()<maxTaskNum)){
            // Scales packages per user task by the number of nodes in the group.
            taskNum = Math.ceil(totalPackage / baseset.getTaskNumPerComputer() * compute.clusterGroup().nodes().size() );
            logger.info((workFlowParameter.getPluginName() + "  按用户设置分配任务量 !"),workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }else{
            if(compute!=null&&compute.clusterGroup()!=null&&totalPackage>0){
                taskNum = maxTaskNum;
                logger.info((workFlowParameter.getPluginName() + "当前CUP核数：" + compute.clusterGroup().metrics().getTotalCpus() + " ,执行数据总包数：" + totalPackage + " ,每核CUP最多执行的包数量 ："+ new Double(taskNum).intValue()),workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        }
        return taskNum;
    }

    public UUID findIginteNodeUUID(String ip) throws Exception {
         // Returns the ID of the first server node, in cluster order, that has an address equal to
         // ip, or null if there is none.
         UUID reUUID = null;
         Ignite ignite = null;
        try{
             ignite = BaseIgniteUtil.getZkpIgniteTempClient();
             Collection<ClusterNode> nodes = ignite.cluster().nodes();
             for (ClusterNode node : nodes)
                 for (String destIp : node.addresses()){
                     // The reUUID==null check makes later nodes skip the match, so the first hit
                     // is kept.
                     if ((ip!=null && destIp!=null && ip.equals(destIp))&&!node.isClient()&&reUUID==null){
                         reUUID = node.id();
                         break;
                     }
                 }
        }catch(Exception e){
            // Logs the failure with the workflow context, then rethrows it.
            logger.info((workFlowParameter.getPluginName() + "   ignite 出错了：" + String.valueOf(e) ), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            throw e;
        }

        return reUUID;
    }

    public ClusterMetrics findIginteNodeClusterMetrics(String ip) throws Exception {
        ClusterMetrics clusterMetrics = null;
        Ignite ignite = null;
        try{
             // Resolves the node ID from the IP first, then reads that node's metrics through the
             // shared client.
             UUID nodeUUID = findIginteNodeUUID(ip);
             ignite = BaseIgniteUtil.getZkpIgniteTempClient();
            clusterMetrics = ignite.cluster().node(nodeUUID).metrics();
        }catch(Exception e){
            logger.info((workFlowParameter.getPluginName() + "   ignite 出错了：" + String.valueOf(e) ), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            throw e;
        }
       return clusterMetrics;
    }

    /*************************************************************************************
     * runTask 执行任务并解析返回值：原则上相关的数据都带状态标志
     ***************************************************************************************/
    public Collection<Map> runTask(WorkFlowParameter workFlowParameter, Collection<IgniteCallable<Map>> igniteTasks) throws Exception {
        // Runs the callables on server nodes chosen by the IP list in the request, and returns the
        // results collected by the compute call.
        Collection<Map> runMapLis = null;
        Ignite ignite =null;
        try{
                // A new instance carries this call's workflow parameter; the caller's own field is
                // not used for the lookup.
                BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
                ignite=  getZkpIgniteClient();
                // The request map must hold a rungroup entry whose text is a JSON array of IP
                // strings.
                List<String> ipList = JSON.parseObject(
                        workFlowParameter.getRequestMap().get("rungroup").toString(), List.class);
                //根据IP 获取cluster Group
                ClusterGroup clusterGroup = baseIgniteUtil.getClusterGroupByIps(ignite, ipList,workFlowParameter);
                //根据group去集群中执行任务，并返回执行结果
                IgniteCompute compute = ignite.compute(clusterGroup);
                logger.info((workFlowParameter.getPluginName() + "  本次任务数为：" + igniteTasks.size()+" 个 ！"), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                // Blocks until every callable has finished on the group and returns their results
                // as one collection.
                runMapLis  = compute.call(igniteTasks);
                logger.info((workFlowParameter.getPluginName() + "  任务执行完成！"), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }catch(Exception e){
            logger.info((workFlowParameter.getPluginName() + "  任务执行失败！"), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            logger.info((workFlowParameter.getPluginName() + "   失败原因："+e.getMessage()), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            e.printStackTrace();
            // Failures are logged with the workflow context, printed, and rethrown unchanged.
            throw e;
        }
        return runMapLis;
    }

    /**************************************************************************************
     * 缓存的超时机制
     */

    /**
     *  获取缓存的时候设置多久之后过期清除
     * @param cacheName 缓存空间名称
     * @param timeUnit
     * NANOSECONDS,
     * MICROSECONDS,
     * MILLISECONDS,
     * SECONDS,
     * MINUTES,
     * HOURS,
     * DAYS
     * @param duration 存在时间
     * @return
     */
    public IgniteCache<String, Object> getCreateCacheForTime(String cacheName,String timeUnit,int duration){
        // Returns null only if the shared client cannot be started.
        IgniteCache<String, Object>  cache= null;
        try {
            Ignite igniteClient  = BaseIgniteUtil.getZkpIgniteClient();
            cache = igniteClient.getOrCreateCache(cacheName);
            // An unknown unit name matches no case, so the plain cache without an expiry policy is
            // returned.
            switch(timeUnit){
                case "NANOSECONDS" : //默认为被访问时间，纳秒
                    // An accessed expiry policy restarts the lifetime on each read; the policy
                    // applies only through the returned cache view.
                    cache = cache.withExpiryPolicy(new AccessedExpiryPolicy(new Duration(TimeUnit.NANOSECONDS,duration)));
                    break;
                case "MICROSECONDS" ://默认为被访问时间，微秒
                    cache = cache.withExpiryPolicy(new AccessedExpiryPolicy(new Duration(TimeUnit.MICROSECONDS,duration)));
                    break;
                case "MILLISECONDS" : //默认为被访问时间，毫秒
                    cache = cache.withExpiryPolicy(new AccessedExpiryPolicy(new Duration(TimeUnit.MILLISECONDS,duration)));
                    break;
                case "SECONDS" : //默认为被访问时间，秒
                    cache = cache.withExpiryPolicy(new AccessedExpiryPolicy(new Duration(TimeUnit.SECONDS,duration)));
                    break;
                case "MINUTES" : //默认为被访问时间，分
                    cache = cache.withExpiryPolicy(new AccessedExpiryPolicy(new Duration(TimeUnit.MINUTES,duration)));
                    break;
                case "HOURS" : //默认为被访问时间，小时
                    cache = cache.withExpiryPolicy(new AccessedExpiryPolicy(new Duration(TimeUnit.HOURS,duration)));
                    break;
                case "DAYS" : //默认为被访问时间，天
                    cache = cache.withExpiryPolicy(new AccessedExpiryPolicy(new Duration(TimeUnit.DAYS,duration)));
                    break;
            }

        }catch(Exception e){
             // Any error is printed and not thrown; a failure during the switch, such as a null
             // unit, still returns the plain cache obtained above.
             e.printStackTrace();
        }
        return cache;
    }


    /**
     * Demonstrates the expiry view: it writes a value with a lifetime of 1000 milliseconds
     * measured from access, reads it, waits the same interval, and reads it again.
     */
    public static void main(String[] arg) throws Exception {
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil();
        String CACHE_NAME = "qwqw";
        IgniteCache<String, Object>  cache =   baseIgniteUtil.getCreateCacheForTime(CACHE_NAME,"MILLISECONDS",1000);
        cache.put("key001","121313131");
        System.out.println( cache.get("key001"));
        TimeUnit.MILLISECONDS.sleep(1000);
        System.out.println( cache.get("key001"));
    }
}
