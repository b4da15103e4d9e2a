/*
 * Routes an error-data replay request by its type string: "byBatch" goes to ErrorDataDealByBatch,
 * "byDataBean" goes to ErrorDataDealByBeans, and any other value is logged and yields false.
 */
package com.weltedex.errorData;

import org.apache.log4j.Logger;

public class ErrorDataDeal {
	
	  private static Logger logger   = Logger.getLogger(ErrorDataDeal.class);

	  public Boolean actionCall(ErrorDataDealParameters errorDataDealParameters) throws Exception{
		  Boolean dealFlag = false;
		  String type = errorDataDealParameters.getType();
		  
		  // Putting the constant first means a null type falls through to the error branch instead
		  // of throwing.
		  if("byBatch".equals(type)) {
			  
			  ErrorDataDealByBatch errorDataDealByBatch = new ErrorDataDealByBatch();
			  dealFlag = errorDataDealByBatch.deal(errorDataDealParameters);
			  
		  }else if ("byDataBean".equals(type)) {
			  ErrorDataDealByBeans errorDataDealByBeans = new ErrorDataDealByBeans();
			  dealFlag = errorDataDealByBeans.deal(errorDataDealParameters);
			  
		  }else {
			  logger.error(" errorDataDealParameters type is error ! ");
		  }
		  
		  return dealFlag;
	  }

}
