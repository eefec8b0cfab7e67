package app.coupon;

import java.io.Serializable;

/**
 * Each of the sixteen constructor values goes to its same-numbered setter. getValue7 and setValue7
 * share field value9, and getValue9 and setValue9 share value12, so each of these getters returns
 * what its same-numbered setter stored.
 */
public class OfferSummary implements Serializable {

	String value1, value4, value5, value6;
	private String value2, value3, value7, value12, value122, value11;
	private int value9, value10, value15;
	private String value13, value14, value16;
	
	public OfferSummary(String val1, String val2, String val3, String val4, String val5, String val6, int val7, String val8, String val9, int val10, String val11,	String val12, String val13, String val14, int val15, String val16) {
		setValue1(val1);
		setValue2(val2);
		setValue3(val3);
		setValue4(val4);
		setValue5(val5);
		setValue6(val6);
		setValue7(val7);
		setValue8(val8);
		setValue9(val9);
		setValue10(val10);
		setValue11(val11);
		setValue12(val12);
		setValue13(val13);
		setValue14(val14);
		setValue15(val15);
        setValue16(val16);
	}
	
	public int getValue7(){
		return value9;
	}
	
	public String getValue9(){
		return value12;
	}
	
	public String getValue16(){
		return value16;
	}
	
	/**
	 * value10 comes from val10. When it is zero or negative, this returns value16 if that is
	 * non-empty, else "FREE". A positive count is printed: 250 gives "250 POINTS", and -5 with no
	 * value16 gives "FREE".
	 */
	public String getPointsLabel() {
		if (value10 <= 0){
			if (getValue16() == null || getValue16().equals("")){
				return "FREE";
			}
			else{
				return getValue16();
			}
		}
		else{
			return String.valueOf(value10) + " POINTS";
		}
	}
	
	public String getValue11(){
		return value11;
	}
	
	public String getValue5(){
		return value5;
	}

	public void setValue1(String value4) {
		this.value1 = value4;
	}

	public void setValue3(String value3) {
		this.value3 = value3;
	}

	public void setValue4(String value4) {
		this.value4 = value4;
	}

	public void setValue5(String value5) {
		this.value5 = value5;
	}

	public void setValue6(String value6) {
		this.value6 = value6;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public void setValue9(String value9) {
		this.value12 = value9;
	}

	public void setValue7(int value7) {
		this.value9 = value7;
	}

	public void setValue12(String Value12){
		this.value122 = Value12;
	}

	public void setValue8(String value8) {
		this.value7 = value8;
	}

	public void setValue10(int value10) {
		this.value10 = value10;
	}

	public void setValue11(String value11) {
		this.value11 = value11;
	}	
	
	public void setValue13(String value13){
		this.value13 = value13;
	}
	
	public void setValue14(String value14){
		this.value14 = value14;
	}

	public void setValue15(int value15){
		this.value15 = value15;
	}
	
	public void setValue16(String value16){
		this.value16 = value16;
	}
}
