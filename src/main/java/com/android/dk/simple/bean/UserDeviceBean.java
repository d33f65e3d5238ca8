/*
 * Holds seven device properties as private fields, each filled by its setter with no checks or
 * conversion; all but binding also have a getter, so binding can be set here but not read back
 * through this class.
 */
package com.android.dk.simple.bean;

/**
 * A device bound to an account: one row of the userdevice table.
 */
public class UserDeviceBean {
    /**
     * deviceId and accountId are Strings, so ids keep their text form, including any leading
     * zeros.
     */
    private String deviceId;
    private String deviceName;
    private String deviceAlias;
    private String type;
    private String accountId;
    private String instruction;
    private boolean binding;

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceAlias() { return deviceAlias; }
    public void setDeviceAlias(String deviceAlias) { this.deviceAlias = deviceAlias; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getInstruction() { return instruction; }
    public void setInstruction(String instruction) { this.instruction = instruction; }
    public void setBinding(boolean binding) { this.binding = binding; }
}
