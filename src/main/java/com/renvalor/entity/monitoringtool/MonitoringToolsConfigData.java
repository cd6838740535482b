/*
 * Holds how to reach an agent, set in one step by the constructor. Port and protocol can be
 * changed later, but the API key has no setter and keeps its constructed value.
 */
package com.renvalor.entity.monitoringtool;

/**
 * How the server reaches the agent of a monitored host: its port, the protocol and the API key.
 */
public class MonitoringToolsConfigData {
    /**
     * A string, not parsed or range checked here.
     */
    private String ycAgentPort;
    private String protocol;
    private String apiKey;

    public MonitoringToolsConfigData(String ycAgentPort, String protocol, String apiKey) {
        this.ycAgentPort = ycAgentPort;
        this.protocol = protocol;
        this.apiKey = apiKey;
    }

    public String getYcAgentPort() { return ycAgentPort; }
    public void setYcAgentPort(String ycAgentPort) { this.ycAgentPort = ycAgentPort; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    /** The protocol of the agent's action API (the same value as getProtocol). */
    public String getYcAgentProtocol() { return protocol; }
    public String getApiKey() { return apiKey; }
}
