// The MQTT broker of the auto-test server and the IoT endpoint: moquette, in-process on 127.0.0.1:1883,
// with a host client that publishes for the run and reports every message the app publishes.
package com.solvovo.host;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

public class Broker {
    private final Server mServer = new Server();
    private final MqttClient mClient;

    public Broker(Consumer<String> report) throws IOException, MqttException {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "1883");
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        mServer.startServer(new MemoryConfig(properties));
        mClient = new MqttClient("tcp://127.0.0.1:1883", "host", new MemoryPersistence());
        mClient.connect();
        mClient.subscribe("#", (topic, message) -> {
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            if (!mPublished.remove(topic + "\n" + payload)) {
                report.accept("mqtt " + topic + ": " + payload);
            }
        });
    }

    /** What the host publishes, which it does not report back to itself. */
    private final List<String> mPublished = Collections.synchronizedList(new ArrayList<>());

    public void publish(String topic, String payload) throws MqttException {
        mPublished.add(topic + "\n" + payload);
        mClient.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    public void stop() {
        try {
            mClient.disconnect();
            mClient.close();
        } catch (MqttException e) {
            // the broker goes down next
        }
        mServer.stopServer();
    }
}
