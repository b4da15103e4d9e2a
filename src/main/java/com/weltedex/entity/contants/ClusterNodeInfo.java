/*
 * Serializable holder of one node's run metrics: heap and total memory, CPU count and load,
 * current counts of active, cancelled and rejected jobs, averages of those plus waiting jobs, and
 * current and average job execute and wait times. Every field has a plain getter and setter, and
 * toString renders the whole object as JSON.
 */
package com.weltedex.entity.contants;

import java.io.Serializable;

/**
 * 节点运行指标
 */
public class ClusterNodeInfo implements Serializable {

    /**
     * A fixed serialVersionUID of 1L keeps serialized forms readable after compatible changes such
     * as added fields, but not after a field's type changes.
     */
    private static final long serialVersionUID = 1L;

    private long heapMemoryUsed;
    /**
     * memoryTotal is a String while heapMemoryUsed is a long, so the two can't be compared or
     * summed without first parsing memoryTotal.
     */
    private String memoryTotal;
    private int totalCpus;
    /**
     * Current job counts are whole ints, while the matching averages below are floats and can hold
     * fractions such as 2.5.
     */
    private int currentActiveJobs;
    private int currentCancelledJobs;
    private int currentRejectedJobs;
    private float averageActiveJobs;
    private float averageCancelledJobs;
    private float averageRejectedJobs;
    private float averageWaitingJobs;
    /**
     * The average times are doubles, while the current times further down are longs.
     */
    private double averageJobExecuteTime;
    private double averageJobWaitTime;
    /**
     * currentCpuLoad is a double, and the code here sets no range on it.
     */
    private double currentCpuLoad;
    private long currentJobExecuteTime;
    private long currentJobWaitTime;

    public long getHeapMemoryUsed() {
        return heapMemoryUsed;
    }

    public void setHeapMemoryUsed(long heapMemoryUsed) {
        this.heapMemoryUsed = heapMemoryUsed;
    }

    public String getMemoryTotal() {
        return memoryTotal;
    }

    public void setMemoryTotal(String memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public int getTotalCpus() {
        return totalCpus;
    }

    public void setTotalCpus(int totalCpus) {
        this.totalCpus = totalCpus;
    }

    public int getCurrentActiveJobs() {
        return currentActiveJobs;
    }

    public void setCurrentActiveJobs(int currentActiveJobs) {
        this.currentActiveJobs = currentActiveJobs;
    }

    public int getCurrentCancelledJobs() {
        return currentCancelledJobs;
    }

    public void setCurrentCancelledJobs(int currentCancelledJobs) {
        this.currentCancelledJobs = currentCancelledJobs;
    }

    public int getCurrentRejectedJobs() {
        return currentRejectedJobs;
    }

    public void setCurrentRejectedJobs(int currentRejectedJobs) {
        this.currentRejectedJobs = currentRejectedJobs;
    }

    public float getAverageActiveJobs() {
        return averageActiveJobs;
    }

    public void setAverageActiveJobs(float averageActiveJobs) {
        this.averageActiveJobs = averageActiveJobs;
    }

    public float getAverageCancelledJobs() {
        return averageCancelledJobs;
    }

    public void setAverageCancelledJobs(float averageCancelledJobs) {
        this.averageCancelledJobs = averageCancelledJobs;
    }

    public float getAverageRejectedJobs() {
        return averageRejectedJobs;
    }

    public void setAverageRejectedJobs(float averageRejectedJobs) {
        this.averageRejectedJobs = averageRejectedJobs;
    }

    public float getAverageWaitingJobs() {
        return averageWaitingJobs;
    }

    public void setAverageWaitingJobs(float averageWaitingJobs) {
        this.averageWaitingJobs = averageWaitingJobs;
    }

    public double getAverageJobExecuteTime() {
        return averageJobExecuteTime;
    }

    public void setAverageJobExecuteTime(double averageJobExecuteTime) {
        this.averageJobExecuteTime = averageJobExecuteTime;
    }

    public double getAverageJobWaitTime() {
        return averageJobWaitTime;
    }

    public void setAverageJobWaitTime(double averageJobWaitTime) {
        this.averageJobWaitTime = averageJobWaitTime;
    }

    public double getCurrentCpuLoad() {
        return currentCpuLoad;
    }

    public void setCurrentCpuLoad(double currentCpuLoad) {
        this.currentCpuLoad = currentCpuLoad;
    }

    public long getCurrentJobExecuteTime() {
        return currentJobExecuteTime;
    }

    public void setCurrentJobExecuteTime(long currentJobExecuteTime) {
        this.currentJobExecuteTime = currentJobExecuteTime;
    }

    public long getCurrentJobWaitTime() {
        return currentJobWaitTime;
    }

    public void setCurrentJobWaitTime(long currentJobWaitTime) {
        this.currentJobWaitTime = currentJobWaitTime;
    }

    @Override
    public String toString() {
        // fastjson builds the JSON from the public getters, so each field appears under its
        // getter's property name and a field without a getter is left out. Renaming a getter
        // renames its key in the output.
        return com.alibaba.fastjson.JSON.toJSONString(this);
    }
}
