/*
 * Serializable holder for a page number, query conditions and a string map of certification
 * values.
 */
package com.weltedex.internalInterface;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ExternalParameter  implements Serializable{

	private int currentPage;
	
	
	private List<Condition> conditionList;
	
	private Map<String,String> certificationInfo;

	
	
}
