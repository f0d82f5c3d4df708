/*
 * Holds one row of the taps table, its five fields in TAP_COLUMNS order; TapOperations.getTapByID
 * builds it, and with no setters the fields never change afterwards.
 */
package com.dalvolix.myplatinumrewards;

public class Tap {
	private String tap_type;
	private String view_date;
	private String vendor_id;
	private String coupon_id;
	private String cat_name;
	
	public Tap(String tap_type, String view_date, String vendor_id, String coupon_id, String cat_name) {
		this.tap_type = tap_type;
		this.view_date = view_date;
		this.vendor_id = vendor_id;
		this.coupon_id = coupon_id;
		this.cat_name = cat_name;
	}
	
	public String getTap_type() {
		return tap_type;
	}
	
	public String getView_date() {
		return view_date;
	}
	
	public String getVendor_id() {
		return vendor_id;
	}
	
	public String getCoupon_id() {
		return coupon_id;
	}
	
	public String getCat_name() {
		return cat_name;
	}
}
