/*
 * Contract for job handlers: each implementation receives one JSON job through execute, which may
 * throw.
 */
package com.syviren.ftp.service;

import com.alibaba.fastjson.JSONObject;

public interface IProcess {
	public void execute(JSONObject j) throws Exception;
}
