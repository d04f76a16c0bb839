/*
 * Owns one RocketMQ producer for the bean's lifetime. It is started with the configured name
 * server and group once properties are injected and shut down with the context. send hands each
 * caller-built message straight to it and returns the broker's result synchronously.
 */
package com.syviren.build.rocketmq;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Publishes messages through one producer started against the configured name server.
 */
@Component
public class ProducerNode {

    @Value("${rocketmq.namesrvAddr}")
    private String namesrvAddr;
    @Value("${rocketmq.groupName}")
    private String groupName;

    private DefaultMQProducer producer;

    @PostConstruct
    public void start() throws MQClientException {
        producer = new DefaultMQProducer(groupName);
        producer.setNamesrvAddr(namesrvAddr);
        producer.start();
    }

    /**
     * The caller sets topic and tags on the Message; this only works between start and shutdown.
     */
    public SendResult send(Message msg) throws Exception {
        return producer.send(msg);
    }

    @PreDestroy
    public void shutdown() {
        producer.shutdown();
    }
}
