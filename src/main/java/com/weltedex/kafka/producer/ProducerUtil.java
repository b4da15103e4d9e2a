/*
 * Lazily builds one shared Kafka producer from the configured broker list, serializer and optional
 * partitioner, and sends string messages through it. getInstance has to run before sendMessage,
 * because sendMessage uses the static producer that getInstance creates.
 */
package com.weltedex.kafka.producer;

import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.utils.IDGenerator;

import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProducerUtil{
	
	private static Logger log = LoggerFactory.getLogger(ProducerUtil.class);
	private static Producer producer = null;
	private static ProducerUtil producerUtil = null;
	
	private ProducerUtil() {}
	
	public static ProducerUtil getInstance(){
		if (producer == null) {
			Properties props = new Properties();
			props.put("metadata.broker.list",
					ConfigHelper.getKafkaParameter("metadata.broker.list"));
			props.put("serializer.class",
					ConfigHelper.getKafkaParameter("serializer.class"));
			// An acks value of 1 makes send wait for the partition leader's acknowledgement.
			props.put("request.required.acks", "1");
			String partitionerCalss = ConfigHelper.getKafkaParameter("partitioner.class");
			// A partitioner is set only when the config value is non-null and non-empty; otherwise
			// the producer uses its default partitioning.
			if(null != partitionerCalss && !"".equals(partitionerCalss)) {
				props.put("partitioner.class", partitionerCalss);
			}
			ProducerConfig config = new ProducerConfig(props);
			producer = new Producer(config);
		}
		if (producerUtil == null) {
			producerUtil = new ProducerUtil();
		}
		return producerUtil;
	}
	
	public boolean sendMessage(String topic, String msg) throws Exception{
		boolean flag = false;
		try {
			// Each message gets a fresh ID from IDGenerator as its key.
			KeyedMessage<String, String> data = new KeyedMessage<String, String>(topic, IDGenerator.getID(), msg);
			producer.send(data);
			// flag becomes true only after send returns; on failure the exception is rethrown, so
			// false is never returned.
			flag = true;
		} catch (Exception e) {
			log.error(" Kafka sendMessage error ! ");
			e.printStackTrace();
			throw e;
		}
		
		return flag;
	}
	
}
