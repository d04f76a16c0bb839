package com.syviren.ftp.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ftp.dto.Crwurl;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessTask {

    @Autowired
    Crwurl crwurl;

    /**
     * Deletes the folder and all under it; a folder that is already gone is left as it is.
     */
    public void deleteDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f.getPath());
                } else {
                    f.delete();
                }
            }
        }
        new File(path).delete();
    }

    /**
     * Asks the centre for the device's ID. An answer without "id" gives "", which the caller
     * takes as a device that is not defined.
     */
    public String getDeviceID(String dev, String scheme, String pt) throws IOException {
        JSONObject request = new JSONObject();
        request.put("dev", dev);
        request.put("scheme", scheme);
        request.put("pt", pt);
        String id = JSONObject.parseObject(u_ih.sendToCRWWithjson(crwurl.getCrwurl(), request.toString())).getString("id");
        return id == null ? "" : id;
    }
}
