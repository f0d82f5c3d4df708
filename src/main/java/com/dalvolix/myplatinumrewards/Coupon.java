/*
 * Carries only the vendor name read back for one stored coupon row.
 */
package com.dalvolix.myplatinumrewards;

public class Coupon {
	private String vendor_name;
	
	public Coupon(String vendor_name) {
		this.vendor_name = vendor_name;
	}
	
	public String getVendor_name() {
		return vendor_name;
	}
}
