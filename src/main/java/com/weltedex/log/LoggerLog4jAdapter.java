/*
 * Adapts Log4j to the workflow logging contract and mirrors records to Kafka. Each level method
 * writes a local log line, then passes the same message to sendMess, which wraps it in a
 * run-log-detail object, serialises it with fastjson and sends it to a topic chosen by system
 * type. Error-data JSON and service log records skip local logging and go straight to their own
 * configured topics.
 */
package com.weltedex.log;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.tool.DateUtil;
import com.weltedex.entity.dg.DgWorkflowRunLogDetail;
import com.weltedex.entity.resource.RsServiceLogs;
import com.weltedex.kafka.producer.ProducerUtil;

import java.util.Date;

import org.apache.log4j.Logger;

public class LoggerLog4jAdapter implements LoggerAdapter {
    
    private Logger logger;
    
    /**
     * The Log4j logger is named after the given class, so its category follows the caller.
     */
    public LoggerLog4jAdapter(Class clazz) {
        logger = Logger.getLogger(clazz);
    }
    
    @Override
    public void debug(String msg,String wfCode,String wfRunCode,String systemType) {
        
        logger.debug( "wfCode:【"+wfCode+"】"+" wfRunCode:【"+wfRunCode+"】"+" "+msg);
        // The Kafka copy gets the raw msg; the workflow and run code prefix appears only in the
        // local line.
        sendMess(msg,wfCode,wfRunCode,"debug",systemType);
        
    }
    
    @Override
    public void error(String msg,String wfCode,String wfRunCode,String systemType) {
        
        logger.error("wfCode:【"+wfCode+"】"+" wfRunCode:【"+wfRunCode+"】"+msg);
        sendMess(msg,wfCode,wfRunCode,"error",systemType);
    }
    
    @Override
    public void info(String msg,String wfCode,String wfRunCode,String systemType) {
        
        logger.info( "wfCode:【"+wfCode+"】"+" wfRunCode:【"+wfRunCode+"】"+msg);
        sendMess(msg,wfCode,wfRunCode,"info",systemType);
        
    }
    
    /**
     * Builds one run-log record and publishes it; only the systemType values dg and etl have a
     * topic, and any other value, null included, logs a local error and sends nothing.
     */
    public void sendMess(String msg,String wfCode,String wfRuncode,String level,String systemType){
        DgWorkflowRunLogDetail workflowRunLogDetail=new DgWorkflowRunLogDetail();
        workflowRunLogDetail.setWorkflowCode(wfCode);
        workflowRunLogDetail.setWorkflowRunCode(wfRuncode);
        Date runTime=new Date(System.currentTimeMillis());
        String  runTimeStr=DateUtil.formatDate(runTime, "yyyy-MM-dd HH:mm:ss.SSS");
        // Prefixes the formatted timestamp and level, e.g. a message done at info becomes the
        // timestamp, a space, [info], two spaces, then done.
        msg=runTimeStr+" ["+ level+"]  "+msg;
        workflowRunLogDetail.setLogContent(msg);
        // Stores the same instant in milliseconds as the run time sequence; createDate below comes
        // from a separate clock read.
        workflowRunLogDetail.setRunTimeSequence(runTime.getTime());
        workflowRunLogDetail.setCreateDate(new Date());
        workflowRunLogDetail.setUseSystem(systemType);
        String mess=JSON.toJSONString(workflowRunLogDetail);
        String  topic=null;
        if("dg".equals(systemType)){
            topic=ConfigHelper.getKafkaParameter("dg_ctr_log_content");
        }else  if( "etl".equals(systemType)){
            topic=ConfigHelper.getKafkaParameter("etl_ctr_log_content");
        }else{
            logger.error("%%%%%%%%%%%%%%%%%%%%%%   systemType  is null %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            return;
        }
        // A missing or empty topic setting skips sending without any log line.
        if (topic!=null && !"".equals(topic)){
            try {
                ProducerUtil producerUtil=ProducerUtil.getInstance();
                producerUtil.sendMessage(topic,mess);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dataInfo(String WorkflowErrordataLogJson,String systemType) throws Exception{
        String topic=null;
        if("dg".equals(systemType)){
            topic=ConfigHelper.getKafkaParameter("dg_error_data_log");
        }else  if( "etl".equals(systemType)){
            topic=ConfigHelper.getKafkaParameter("etl_error_data_log");
        }else{
            logger.error("---------------------------------   systemType  is null --------------------------------------------");
            return;
        }
        if (topic!=null && !"".equals(topic)) {
            ProducerUtil producerUtil=ProducerUtil.getInstance();
            producerUtil.sendMessage(topic,WorkflowErrordataLogJson);
        }

    }

    @Override
    public void serviceLogInfo(RsServiceLogs rsServcieLogs) throws Exception{
        // Service logs use one topic whatever the system type; the record is serialised with
        // fastjson before sending.
        String topic=ConfigHelper.getKafkaParameter("rs_service_log");
        if (topic!=null && !"".equals(topic)) {
            ProducerUtil producerUtil=ProducerUtil.getInstance();
            producerUtil.sendMessage(topic,JSON.toJSONString(rsServcieLogs));
        }

    }
}
