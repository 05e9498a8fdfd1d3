/*
 * Holds the three display strings of one delivery row (number, day and fee), which the constructor
 * stores through the setters without any checks.
 */
package com.dortevio.mySpace;

class DeliveryItem {

	private String num;
	private String day;
	private String fee;
	
	public DeliveryItem(String num, String day, String fee) {
		setNum(num);
		setDay(day);
		setFee(fee);
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}
}
