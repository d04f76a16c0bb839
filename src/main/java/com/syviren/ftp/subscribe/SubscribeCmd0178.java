/*
 * Parses the message's "content" field as a JSON array and passes each element to one of three
 * injected handlers, chosen by the element's "code" value. Each element is handled in its own try
 * block, so a failing element is logged and the remaining elements still run.
 */
package com.syviren.ftp.subscribe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.ftp.service.impl.u_ih;
import com.syviren.ftp.service.impl.u_kf;
import com.syviren.ftp.service.impl.u_ws;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0178 implements IMessageProcessorCmd {

    private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0178.class);

    @Autowired
    u_ih uih;
    @Autowired
    u_ws uws;
    @Autowired
    u_kf ukf;

    public String process(JSONObject msgBody) {
        logger.info("ftp received 0178 StartProcess:" + msgBody.toString());
        String content = msgBody.getString("content");
        // A null or empty content skips all work and still returns "0".
        if (content != null && !content.equals("")) {
            JSONArray contents = JSONObject.parseArray(content);
            if (contents != null) {
                for (int i = 0; i < contents.size(); i++) {
                    // dispatch each report entry to its handler by code
                    try {
                        String code = contents.getJSONObject(i).getString("code");
                        // If an element has no "code", this call throws; the catch below logs it
                        // and the loop moves on to the next element.
                        if(code.equals("0")){
                            uih.execute(contents.getJSONObject(i));
                        }
                        else if(code.equals("14")){
                            // Codes "14" and "67" both go to uws.
                            uws.execute(contents.getJSONObject(i));
                        }
                        else if(code.equals("66")){
                            ukf.execute(contents.getJSONObject(i));
                        }
                        else if(code.equals("67")){
                            uws.execute(contents.getJSONObject(i));
                        }
                        else {
                            logger.info("can't process this report type=" + code);
                        }
                    } catch (Exception e) {
                        // The whole message body is logged, not just the failing element.
                        logger.error("fie process checkTask fail."+ msgBody.toString(), e);
                    }

                }
            }
        }
        logger.info("ftp process 0178 EndProcess:" + msgBody.toString());
        // Returns "0" even when handlers fail or codes are unknown.
        return "0";
    }
}
