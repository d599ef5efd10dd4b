/*
 * Holds the active customer's update URL, read from the component properties when activate is
 * called.
 */
package com.fennerix.customer;

import java.util.Map;

/**
 * The active customer. Its update bucket URL is the component property updateUrl.
 */
public class Customer {

	private String updateUrl;

	@SuppressWarnings("unused")
	private void activate(Map<String, Object> properties) {
		// Left null when the properties hold no updateUrl.
		updateUrl = (String) properties.get("updateUrl");
	}

	/**
	 * @return the URL of the customer's update bucket
	 */
	public String getUpdateUrl() {
		return updateUrl;
	}

}
