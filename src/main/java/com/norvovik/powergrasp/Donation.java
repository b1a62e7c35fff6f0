/*
 * Parses one donation product from a JSON string into five string fields and a DonationType looked
 * up from its productId.
 */
package com.norvovik.powergrasp;

import org.json.JSONException;
import org.json.JSONObject;

class Donation {

	public final String productId;
	public final String type;
	public final String price;
	public final String title;
	public final String description;

	public final DonationType donationType;

	Donation (String json)
		throws DonationType.InvalidDonationIdException,
		       JSONException {

		// Throws JSONException when any of the five keys is missing. An unknown productId throws
		// from DonationType.fromId, so no object is built.
		JSONObject jobj = new JSONObject (json);

		this.productId = jobj.getString ("productId");
		this.type = jobj.getString ("type");
		this.price = jobj.getString ("price");
		this.title = jobj.getString ("title");
		this.description = jobj.getString ("description");

		this.donationType = DonationType.fromId (productId);

	}

}
