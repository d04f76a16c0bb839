/*
 * Job handler whose execute reads the job's code value and returns without using it, so its jobs
 * have no effect.
 */
package com.syviren.ftp.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ftp.service.IProcess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class u_kf implements IProcess {

    private final Logger logger = LoggerFactory.getLogger(u_kf.class);
    /**
     * Working directory captured when the bean is built.
     */
    private String GFPath = System.getProperty("user.dir");

    @Override
    public void execute(JSONObject jobj) {
        jobj.getString("code");
    }


}
