/*
 * Declares the logging contract: level methods take a message with workflow code, run code and
 * system type, and two more publish error-data JSON or a service log record and may throw.
 */
package com.weltedex.log;

import com.weltedex.entity.resource.RsServiceLogs;

public interface LoggerAdapter {
    public void info(String msg,String wfCode,String wfRunCode,String systemType);
    
    public void debug(String msg,String wfCode,String wfRunCode,String systemType);
    
    public void error(String msg,String wfCode,String wfRunCode,String systemType);
    
    public void dataInfo(String WorkflowErrordataJSONString,String systemType)  throws Exception;
    
    public void  serviceLogInfo(RsServiceLogs rsServcieLogs) throws Exception;
    
}
