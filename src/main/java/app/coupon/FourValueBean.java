package app.coupon;

import java.io.Serializable;

/**
 * value3 can be set but has no getter. value1, value2 and value4 each have a getter that returns
 * what the same-numbered setter stored.
 */
public class FourValueBean implements Serializable {

	String value1, value2, value3, value4;
	
	public FourValueBean(String val1, String val2, String val3, String val4){
		setValue1(val1);
		setValue2(val2);
		setValue3(val3);
		setValue4(val4);
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getValue4() {
		return value4;
	}

	public void setValue4(String value2) {
		this.value4 = value2;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value4) {
		this.value2 = value4;
	}

	public void setValue3(String value3) {
		this.value3 = value3;
	}
	
}
