/*
 * Turns a server response whose "data" object holds two string arrays into a DriverTypeList, with
 * the driver licence types going to list1 and the certificate types to list2.
 */
package com.brinenix.hf.xpxt.net.json.drivertype;

import android.text.TextUtils;

import com.brinenix.hf.xpxt.model.drivertype.DriverTypeList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverTypeJson {
	
	/**解析驾照类型和证件类型*/
	public static DriverTypeList parserTypeList(String json) throws JSONException{
		// A missing or non-object "data" throws JSONException, while each missing or empty array
		// below just leaves its list empty.
		JSONObject json_data = new JSONObject(json).getJSONObject("data");
		DriverTypeList typeList = new DriverTypeList();
		
		/**驾照类型*/
		List<String> list1 = new ArrayList<String>();
		JSONArray json_list1 = json_data.optJSONArray("driverLicenseTypeList");
		if (null != json_list1 && json_list1.length() > 0) {
			int len = json_list1.length();
			for (int i = 0; i < len; i++) {
				String s = json_list1.getString(i);
				// Empty strings are dropped, so a list can be shorter than its array.
				if (!TextUtils.isEmpty(s)) {
					list1.add(s);
				}
			}
		}
		
		/**证件类型*/
		List<String> list2 = new ArrayList<String>();
		JSONArray json_list2 = json_data.optJSONArray("qualificationCertificateTypeList");
		if (null != json_list2 && json_list2.length() > 0) {
			int len = json_list2.length();
			for (int i = 0; i < len; i++) {
				String s = json_list2.getString(i);
				if (!TextUtils.isEmpty(s)) {
					list2.add(s);
				}
			}
		}
		
		typeList.setList1(list1);
		typeList.setList2(list2);
		return typeList;
	}

}
