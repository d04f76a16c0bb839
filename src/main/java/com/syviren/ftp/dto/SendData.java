/*
 * Plain holder of seven text fields with get and set accessors and no behaviour of its own.
 */
package com.syviren.ftp.dto;

public class SendData {
	private String id;
	private String address;
	private String opResult;
	private String opData;
	private String sTime;
	private String rTime;
	private String eTime;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getOpResult() {
		return opResult;
	}
	public void setOpResult(String opResult) {
		this.opResult = opResult;
	}
	public String getOpData() {
		return opData;
	}
	public void setOpData(String opData) {
		this.opData = opData;
	}
	/**
	 * Under the JavaBeans naming rule getSTime maps to the property STime, not sTime, because the
	 * two letters after get are capitals; RTime and ETime follow the same rule, which matters to
	 * any tool that maps beans by it.
	 */
	public String getSTime() {
		return sTime;
	}
	public void setSTime(String sTime) {
		this.sTime = sTime;
	}
	public String getRTime() {
		return rTime;
	}
	public void setRTime(String rTime) {
		this.rTime = rTime;
	}
	public String getETime() {
		return eTime;
	}
	public void setETime(String eTime) {
		this.eTime = eTime;
	}
	
	
}
