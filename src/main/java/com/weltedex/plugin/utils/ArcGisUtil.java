/*
 * Turns a data-source map into the numbered connection keys an ArcGIS call takes. Type "0" fills
 * keys ending in 1, and any other type fills keys ending in 2. The instance, user and password are
 * read from the db_* entries.
 */
package com.weltedex.plugin.utils;

import java.util.HashMap;
import java.util.Map;

public class ArcGisUtil {
	/**
	 * 数据源信息转换为arcGiS教你接受的格式
	 * @param dataSource 数据源信息
	 * @param type 
	 *             0  源数据源
	 *             1  目标数据源
	 */
	
	public Map arcGisDataSource(Map dataSource,String type){
		
		Map reMap = new HashMap();
		String key=String.valueOf(dataSource.get("db_type"));
		String ip=String.valueOf(dataSource.get("db_ip"));
		String DbUrl=String.valueOf(dataSource.get("db_url"));
		// The instance is the text after the last colon of db_url, so
		// "jdbc:oracle:thin:@h:1521:orcl" gives "orcl". A url with no colon is kept whole, and a
		// missing url gives "null".
		String instance=DbUrl.substring(DbUrl.lastIndexOf(":")+1, DbUrl.length());
		String database = "";
		String UserName=String.valueOf(dataSource.get("db_username"));
		String PassWord=String.valueOf(dataSource.get("db_password"));
	    switch (key) {
	      case "MySQL":
	    	database = "";
	    	if("0".equals(type)){
	    		reMap.put("db_Platform1", "SQL_SERVER");
	    		reMap.put("database1", database);
	    	}else{
	    		reMap.put("db_Platform2", "SQL_SERVER");
	    		reMap.put("database2", database);
	    	}
	    	
	        break;
	      case "Oracle":
	    	  // For Oracle the instance is prefixed with db_ip and a slash, for example
	    	  // "dbhost/orcl".
	    	  instance=ip+"/"+instance;
	    	if("0".equals(type)){
	        	reMap.put("db_Platform1", "ORACLE");
	    	}else{
	        	reMap.put("db_Platform2", "ORACLE");
	    	}
	    	database = "";
	        break;
	      case "DB2":
	    	database = "";//数据库名称
	        break;
	      default:
	        break;
	    };
	    if("0".equals(type)){
	    	reMap.put("instance1", instance);
	    	reMap.put("user1", UserName);
	    	reMap.put("passwd1", PassWord);	    	
	    }else{
	    	reMap.put("instance2", instance);
	    	reMap.put("user2", UserName);
	    	reMap.put("passwd2", PassWord);
	    }
		
		
		return reMap;
	}

}
