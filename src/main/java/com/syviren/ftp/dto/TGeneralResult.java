package com.syviren.ftp.dto;

/**
 * Holds six string slots, v1 to v6, with plain accessors and no checks. Any value, including null,
 * is stored as given. The slots have no meaning of their own here, so whoever fills them and
 * whoever reads them must agree on what each slot holds.
 */
public class TGeneralResult {

	private String v1;
	private String v2;
	private String v3;
	private String v4;
	private String v5;
	private String v6;

	/**
	 * Gets the value of the v1 property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getV1() {
		return v1;
	}

	/**
	 * Sets the value of the v1 property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setV1(String value) {
		this.v1 = value;
	}

	/**
	 * Gets the value of the v2 property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getV2() {
		return v2;
	}

	/**
	 * Sets the value of the v2 property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setV2(String value) {
		this.v2 = value;
	}

	/**
	 * Gets the value of the v3 property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getV3() {
		return v3;
	}

	/**
	 * Sets the value of the v3 property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setV3(String value) {
		this.v3 = value;
	}

	/**
	 * Gets the value of the v4 property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getV4() {
		return v4;
	}

	/**
	 * Sets the value of the v4 property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setV4(String value) {
		this.v4 = value;
	}

	/**
	 * Gets the value of the v5 property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getV5() {
		return v5;
	}

	/**
	 * Sets the value of the v5 property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setV5(String value) {
		this.v5 = value;
	}

	/**
	 * Gets the value of the v6 property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getV6() {
		return v6;
	}

	/**
	 * Sets the value of the v6 property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setV6(String value) {
		this.v6 = value;
	}

}
