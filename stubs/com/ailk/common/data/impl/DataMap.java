// Stand-in for the outside data library's DataMap: an IData read from and written as a JSON object.
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;

import java.util.HashMap;

import org.json.JSONObject;

public class DataMap extends HashMap<String, Object> implements IData {
	private static final long serialVersionUID = 1L;

	public DataMap() {
		super();
	}

	public DataMap(String json) {
		super(new JSONObject(json).toMap());
	}

	@Override
	public String toString() {
		return new JSONObject(this).toString();
	}
}
