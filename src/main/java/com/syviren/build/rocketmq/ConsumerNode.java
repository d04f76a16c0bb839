/*
 * Runs one RocketMQ push consumer for the bean's lifetime. It is built, subscribed to every tag of
 * the configured topic and started once properties are injected, and it is shut down when the
 * context closes. Each delivered body is read as UTF-8 JSON, and its cmd picks a handler bean that
 * receives the whole body. A message whose cmd matches no bean is logged and skipped.
 */
package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSONObject;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Receives the commands on the incoming topic and hands each JSON body to the
 * IMessageProcessorCmd bean named after its cmd: "$0178" goes to "subscribeCmd0178".
 */
@Component
public class ConsumerNode {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerNode.class);

    @Value("${rocketmq.namesrvAddr}")
    private String namesrvAddr;
    @Value("${rocketmq.groupName}")
    private String groupName;
    @Value("${rocketmq.topic}")
    private String topic;

    @Autowired
    Map<String, IMessageProcessorCmd> processors;

    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void start() throws MQClientException {
        consumer = new DefaultMQPushConsumer(groupName);
        consumer.setNamesrvAddr(namesrvAddr);
        consumer.subscribe(topic, "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            for (MessageExt msg : msgs) {
                JSONObject msgBody = JSONObject.parseObject(new String(msg.getBody(), StandardCharsets.UTF_8));
                String cmd = msgBody.getString("cmd");
                // Example: cmd "$0178" loses every "$" and looks up "subscribeCmd0178". A missing
                // cmd makes StringUtils.remove return null, so the key becomes "subscribeCmdnull".
                IMessageProcessorCmd processor = processors.get("subscribeCmd" + StringUtils.remove(cmd, "$"));
                if (processor == null) {
                    logger.info("no processor for cmd=" + cmd + ", message dropped:" + msgBody.toString());
                    continue;
                }
                processor.process(msgBody);
            }
            // The batch is acknowledged as a whole once the loop ends, skipped messages included,
            // so they are not delivered again.
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        try {
            consumer.start();
        } catch (RuntimeException e) {
            // the client threads run by then; stopped, they let a failed start end the JVM
            consumer.shutdown();
            throw e;
        }
    }

    @PreDestroy
    public void shutdown() {
        consumer.shutdown();
    }
}
