/*
 * Value object for a local notification with two serialized forms. The Map constructor reads long
 * keys such as "fireDate". The String constructor and toJSONString share the short keys "f", "u",
 * "ab", "aa" and "at", with the fire date held as epoch milliseconds, so toJSONString output can
 * be fed back into the String constructor. getOriginalMap returns long keys with the date as
 * Date.toString text.
 */
package com.lantatra.mobile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Notification {
	private Date fireDate;
	private Object userInfo;
	private String alertBody;
	private String alertAction;
	private String alertTitle;

	public Notification(Map<String, Object> map) {
		this.fireDate = (Date)map.get("fireDate");
		this.userInfo =  map.get("userInfo");
		this.alertBody = (String)map.get("alertBody");
		this.alertAction = (String)map.get("alertAction");
		this.alertTitle = (String)map.get("alertTitle");
	}

	public Notification(String json) {
		
		Map<String, Object> map = (Map<String, Object>)JSON.parse(json);

		// The parsed "f" value must be a Long; a missing "f" throws a NullPointerException on
		// unboxing.
		this.fireDate = new Date((Long)map.get("f"));
		this.userInfo =  map.get("u");
		this.alertBody = (String)map.get("ab");
		this.alertAction = (String)map.get("aa");
		this.alertTitle = (String)map.get("at");
	}
	
	
	public Date getFireDate() {
		return fireDate;
	}

	public Object getUserInfo() {
		return userInfo;
	}

	public String getAlertBody() {
		return alertBody;
	}

	public String getAlertAction() {
		return alertAction;
	}
	
	public String getAlertTitle() {
		return alertTitle;
	}

	/**
	 * Returns the fire time in milliseconds, not a hash.
	 */
	public Long getHashCode() {
		return fireDate.getTime();
	}
	
	
	public String toJSONString() {
		Map<String, Object> map = new HashMap<String, Object>();
		// fireDate must be set; null optional fields are left out of the map.
		map.put("f", fireDate.getTime());
		if(userInfo!=null) {
			map.put("u", userInfo);
		}
		if(alertBody != null) {
			map.put("ab", alertBody);
		}
		if(alertAction != null) {
			map.put("aa", alertAction);
		}
		
		if(alertTitle != null) {
			map.put("at", alertTitle);
		}
		
		return JSON.stringify(map);
	}

	public Map<String, Object> getOriginalMap() { 
		Map<String, Object> originalMap = new HashMap<String, Object>();
		originalMap.put("fireDate", fireDate.toString());
		if(userInfo!=null) {
			originalMap.put("userInfo", userInfo);
		}
		if(alertBody != null) {
			originalMap.put("alertBody", alertBody);
		}
		if(alertAction != null) {
			originalMap.put("alertAction", alertAction);
		}
		if(alertTitle != null) {
			originalMap.put("alertTitle", alertTitle);
		}
		
		return originalMap;
	}
	
}
