/*
 * Gathers runtime metrics for one Ignite cluster node, found by IP through BaseIgniteUtil, and
 * copies them into a ClusterNodeInfo. The heap total is turned into a readable size string with
 * convertFileSize. Any failure while fetching is printed and swallowed, so callers always receive
 * an object, possibly with no fields set.
 */
package com.weltedex.util;

import com.weltedex.entity.contants.ClusterNodeInfo;
import com.weltedex.plugin.BaseIgniteUtil;

import org.apache.ignite.cluster.ClusterMetrics;

public class ClusterNodeUtil {

    /**
     * Returns a fresh ClusterNodeInfo on every call. All setters run after all reads, so an
     * exception from the lookup or any getter leaves every field at its default. A null metrics
     * result does the same, through the NullPointerException it causes.
     */
    public static ClusterNodeInfo getClusterNodeInfo(String ip){
        ClusterNodeInfo clusterNodeInfo = new ClusterNodeInfo();
        // A new BaseIgniteUtil is created on each call, and nothing is cached between calls.
        BaseIgniteUtil igniteUtil = new BaseIgniteUtil();
        try{
            ClusterMetrics metrics = igniteUtil.findIginteNodeClusterMetrics(ip);
            //CPU负载
            double currentCpuLoad = metrics.getCurrentCpuLoad();
            //内存使用的字节数
            long heapMemoryUsed = metrics.getHeapMemoryUsed();
            // Only the heap total is converted to text; heap used is stored as a raw byte count.
            String heapMemoryTotal = convertFileSize(metrics.getHeapMemoryTotal());
            //服务器总共有多少核数
            int  totalCpus = metrics.getTotalCpus();
            int currentActiveJobs = metrics.getCurrentActiveJobs();
            //平均有多少消息在处理
            float averageActiveJobs =  metrics.getAverageActiveJobs();
            //平均有多少消息取消
            float averageCancelledJobs = metrics.getAverageCancelledJobs();
            //平均消息处理时间
            double averageJobExecuteTime = metrics.getAverageJobExecuteTime();
            //JOB在队列中的平均等待时间
            double averageJobWaitTime = metrics.getAverageJobWaitTime();
            //拒绝的job平均数
            float averageRejectedJobs = metrics.getAverageRejectedJobs();
            //等待执行的消息平均数
            float averageWaitingJobs = metrics.getAverageWaitingJobs();
            //取消的消息数
            int currentCancelledJobs = metrics.getCurrentCancelledJobs();
            //当前消息的执行时间
            long currentJobExecuteTime = metrics.getCurrentJobExecuteTime();
            //拒绝的消息数
            int currentRejectedJobs = metrics.getCurrentRejectedJobs();
            //当前消息的等待时间
            long currentJobWaitTime = metrics.getCurrentJobWaitTime();

            clusterNodeInfo.setHeapMemoryUsed(heapMemoryUsed);
            clusterNodeInfo.setMemoryTotal(heapMemoryTotal);

            clusterNodeInfo.setTotalCpus(totalCpus);
            clusterNodeInfo.setCurrentActiveJobs(currentActiveJobs);
            clusterNodeInfo.setAverageActiveJobs(averageActiveJobs);
            clusterNodeInfo.setAverageCancelledJobs(averageCancelledJobs);
            clusterNodeInfo.setAverageJobExecuteTime(averageJobExecuteTime);
            clusterNodeInfo.setAverageJobWaitTime(averageJobWaitTime);
            clusterNodeInfo.setAverageRejectedJobs(averageRejectedJobs);
            clusterNodeInfo.setAverageWaitingJobs(averageWaitingJobs);
            clusterNodeInfo.setCurrentCancelledJobs(currentCancelledJobs);
            clusterNodeInfo.setCurrentCpuLoad(currentCpuLoad);
            clusterNodeInfo.setCurrentJobExecuteTime(currentJobExecuteTime);
            clusterNodeInfo.setCurrentRejectedJobs(currentRejectedJobs);
            clusterNodeInfo.setCurrentJobWaitTime(currentJobWaitTime);

        }catch (Exception e){
            e.printStackTrace();
        }
        return clusterNodeInfo;
    }


    /**
     * Picks the largest 1024-based unit not above size. For example, 1610612736 gives "1.5 GB",
     * 5242880 gives "5.0 MB" and 157286400 gives "150 MB". Sizes under 1024, including zero and
     * negatives, print as whole bytes, such as "0 B".
     */
    public static  String convertFileSize(long size) {
        long kb = 1024;
        long mb = (kb * 1024);
        long gb = (mb * 1024);
        if (size >= gb) {
            return String.format("%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            // Values above 100 drop the decimal place. String.format uses the default locale, so
            // the decimal separator may be a comma.
            return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else
            return String.format("%d B", size);
    }

    /**
     * Manual check that fetches one node and prints the result through its toString.
     */
    public static void main(String[] args){
        ClusterNodeInfo nodeInfo =  getClusterNodeInfo("172.31.68.162");

        System.out.print(nodeInfo);

    }
}
