/*
 * Sends a query request to a back end chosen by its type string: "db" goes through DbSelect and
 * "clouddb" goes through EsSelect.
 */
package com.weltedex.internalInterface;

import com.weltedex.internalInterface.db.DbSelect;
import com.weltedex.internalInterface.es.EsSelect;
import com.weltedex.internalInterface.set.InternalDBParameter;

import org.apache.log4j.Logger;

/**
 * 可通过客户端直接调用集群 无需写 job定时运行
 * 
 *
 */
public class UtilSelect {
    
	private static Logger logger = Logger.getLogger(UtilSelect.class);
	
	public DataPackage actionCall(InternalDBParameter internalDBParameter) throws Exception{
		DataPackage dp = null;
		
		String type=internalDBParameter.getType();
		if("db".equals(type)){
			DbSelect dbsl = new DbSelect();
			dp = dbsl.generateAndRunTask(internalDBParameter);
		}else if("clouddb".equals(type)){
			EsSelect esse = new EsSelect();
			dp = esse.generateAndRunTask(internalDBParameter);
		}else {
			// Any other type, including null, is only logged, and the caller gets null back.
			logger.error(" InternalDBParameter type is error ! ");
		}
		return dp;
	}
	
}
