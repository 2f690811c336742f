package com.brisalio.db;

import com.brisalio.autour.db.SearchDb;

import java.util.Iterator;

/**
 * Fills a cached index from items, unless the index is already cached.
 */
public class CacheGenerator {
	public static <T> void generate(Iterator<T> items, SearchDb.InlineFtsGenerator<T> generator) {
		if (generator.isCached())
			return;
		while (items.hasNext()) {
			T item = items.next();
			// A stored item that fails to parse comes as null.
			if (item != null)
				generator.addItem(item);
		}
		generator.save();
	}
}
