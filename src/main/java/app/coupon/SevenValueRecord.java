package app.coupon;

import java.io.Serializable;

/**
 * Every value has a getter that returns what its same-numbered setter stored.
 */
public class SevenValueRecord implements Serializable {
	
	String value1, value2, value3, value4, value5, value6, value7;
	
	public SevenValueRecord(String val1, String val2, String val3, String val4, String val5, String val6, String val7){
		setValue1(val1);
		setValue2(val2);
		setValue3(val3);
		setValue4(val4);
		setValue5(val5);
		setValue6(val6);
		setValue7(val7);
	}

	public String getValue7() {
		return value7;
	}

	public void setValue7(String value4) {
		this.value7 = value4;
	}

	public String getValue6() {
		return value6;
	}

	public void setValue6(String value4) {
		this.value6 = value4;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getValue3() {
		return value3;
	}

	public void setValue3(String value3) {
		this.value3 = value3;
	}

	public String getValue5() {
		return value5;
	}

	public void setValue5(String value5) {
		this.value5 = value5;
	}

	public String getValue4() {
		return value4;
	}

	public void setValue4(String value4) {
		this.value4 = value4;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

}
