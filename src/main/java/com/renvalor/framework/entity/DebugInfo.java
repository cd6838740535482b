/*
 * Gathers one snapshot of server diagnostics as a mutable bean. It holds host, version and licence
 * expiry as strings, plus one object for each area: memory, memory pools, OS, threads, class
 * loading, JIT, storage and SAML. Every field starts null and is filled through its setter with no
 * validation or defaults, so readers must expect any part to be missing.
 */
package com.renvalor.framework.entity;

import org.json.JSONObject;

/**
 * Debug information about this server (DebugServlet): JVM, OS, storage, SAML and licence.
 */
public class DebugInfo {
    private String hostName;
    private String version;
    private String licenseExpirationDate;
    /**
     * The setters of the nested parts store references, not copies, so changing a part after
     * setting it also changes this snapshot.
     */
    private Memory memory;
    private MemoryPool memoryPool;
    private OperatingSystem os;
    private Threading threading;
    private ClassLoading classloading;
    private Compilation compilation;
    private Storage storage;
    private Saml saml;
    /**
     * Kept as an org.json JSONObject, so its keys and values pass through as given instead of
     * being typed fields.
     */
    private JSONObject systemProperties;

    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getLicenseExpirationDate() { return licenseExpirationDate; }
    public void setLicenseExpirationDate(String licenseExpirationDate) { this.licenseExpirationDate = licenseExpirationDate; }
    public Memory getMemory() { return memory; }
    public void setMemory(Memory memory) { this.memory = memory; }
    public MemoryPool getMemoryPool() { return memoryPool; }
    public void setMemoryPool(MemoryPool memoryPool) { this.memoryPool = memoryPool; }
    public OperatingSystem getOs() { return os; }
    public void setOs(OperatingSystem os) { this.os = os; }
    public Threading getThreading() { return threading; }
    public void setThreading(Threading threading) { this.threading = threading; }
    /**
     * The bean property is spelled classloading, all in lower case, unlike the type name
     * ClassLoading.
     */
    public ClassLoading getClassloading() { return classloading; }
    public void setClassloading(ClassLoading classloading) { this.classloading = classloading; }
    public Compilation getCompilation() { return compilation; }
    public void setCompilation(Compilation compilation) { this.compilation = compilation; }
    public Storage getStorage() { return storage; }
    public void setStorage(Storage storage) { this.storage = storage; }
    public Saml getSaml() { return saml; }
    public void setSaml(Saml saml) { this.saml = saml; }
    public JSONObject getSystemProperties() { return systemProperties; }
    public void setSystemProperties(JSONObject systemProperties) { this.systemProperties = systemProperties; }
}
