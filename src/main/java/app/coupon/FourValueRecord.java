/*
 * Holds four strings, each passed through its setter by the constructor; there are setters but no
 * getters, so other code in this package can only read the package-private fields directly.
 */
package app.coupon;

import java.io.Serializable;

public class FourValueRecord implements Serializable {

	String value1, value2, value3, value4;
	
	public FourValueRecord(String val1, String val2, String val3, String val4){
		setValue1(val1);
		setValue2(val2);
		setValue3(val3);
		setValue4(val4);
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public void setValue4(String value4) {
		this.value4 = value4;
	}

	public void setValue3(String value3) {
		this.value3 = value3;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}
	
}
