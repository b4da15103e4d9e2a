/*
 * Starts this process as an Ignite node, configured from ignite-zookeeper.xml located under
 * configs/, printing timestamped banners around startup. A single shared instance is reached
 * through getInstance.
 */
package com.weltedex.main;

import com.weltedex.common.tool.FileUtil;
import com.weltedex.common.utils.DateUtil;

import org.apache.ignite.Ignition;

public class ETLSalve {

    private static ETLSalve instance = null;

    private ETLSalve(){

    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static ETLSalve getInstance(){
        if(instance == null){
            instance = new ETLSalve();
        }
        return instance;
    }

    public void starting(){
        try{
            System.out.println("===========================================================");
            System.out.println("[" + DateUtil.getDateTime() + "] Slave is starting......");
            String path = FileUtil.getFilePath("ignite-zookeeper.xml", "configs/");
            Ignition.start(path);
            System.out.println("[" + DateUtil.getDateTime() + "] Slave Start successfully.");
            System.out.println("===========================================================");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
