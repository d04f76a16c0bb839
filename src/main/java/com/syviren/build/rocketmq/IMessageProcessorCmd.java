package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSONObject;

/**
 * A handler of one incoming command. ConsumerNode finds it by its bean name: the command "$0178"
 * goes to the bean "subscribeCmd0178".
 */
public interface IMessageProcessorCmd {
    public String process(JSONObject msgBody);
}
