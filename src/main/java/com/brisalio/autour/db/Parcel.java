package com.brisalio.autour.db;

/**
 * A purchasable part of the content: items tagged with product_tag stay hidden until that tag is
 * purchased.
 */
public class Parcel extends VersionedModel {
	public String product_tag = "";
}
