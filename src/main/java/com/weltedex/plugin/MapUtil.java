/*
 * Copies a map's entries into a new HashMap and returns an empty map for null input; the keys and
 * values themselves are shared, not copied.
 */
package com.weltedex.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapUtil {

	/**
	 * 函数介绍:map克隆,把原map的键值复制到新的HashMap中
	 * @param oriMap 原map
	 * @return 新的map
	 * @throws Exception
	 */
	public static Map mapClone(Map oriMap) throws Exception {
		Map destMap = new HashMap();
		if(oriMap == null){
			return destMap;
		}
		
		Set<Object> set = oriMap.keySet();
		if(set == null){
			return destMap;
		}
		
		for(Object key : set){
			destMap.put(key, oriMap.get(key));
		}
		return destMap;
	}
}
