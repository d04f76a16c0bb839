/*
 * Mutable holder of eight text values with plain get and set accessors; u_ih's parseXml fills one
 * per XML reading value and sendXmlContent turns each into a request.
 */
package com.syviren.ftp.dto;

public class FtpList {
    private String obis;
    private String deviceAddress;
    /**
     * parseXml stores either the reading's value as given or its character-by-character hex form,
     * depending on the PT and MT attributes.
     */
    private String data;
    /**
     * parseXml stores this as 20yy-MM-dd HH:mm:00, built from the first ten characters of a
     * yyMMddHHmm value, so the seconds are always 00.
     */
    private String readTime;
    private String conCode;
    private String pt;
    private String mt;
    private String str;

    public String getObj1() {
        return obj1;
    }

    public void setObj1(String obj1) {
        this.obj1 = obj1;
    }

    private String obj1;

    public String getObis() {
        return obis;
    }
    public void setObis(String obis) {
        this.obis = obis;
    }
    public String getDeviceAddress() {
        return deviceAddress;
    }
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }
    public String getReadTime() {
        return readTime;
    }
    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }
    public String getConCode() {
        return conCode;
    }
    public void setConCode(String conCode) {
        this.conCode = conCode;
    }
    public String getPt() {
        return pt;
    }
    public void setPt(String pt) {
        this.pt = pt;
    }
    public String getMt() {
        return mt;
    }
    public void setMt(String mt) {
        this.mt = mt;
    }
    public String getStr() {
        return str;
    }
    public void setStr(String str) {
        this.str = str;
    }

}
