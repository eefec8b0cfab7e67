package app.coupon;

import java.io.Serializable;

/**
 * One offer category: viewOrder can be set but has no getter. id, name and image each have a
 * getter that returns what the same-named setter stored.
 */
public class FourValueBean implements Serializable {

	String id, name, viewOrder, image;
	
	public FourValueBean(String id, String name, String viewOrder, String image){
		setId(id);
		setName(name);
		setViewOrder(viewOrder);
		setImage(image);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setViewOrder(String viewOrder) {
		this.viewOrder = viewOrder;
	}
	
}
