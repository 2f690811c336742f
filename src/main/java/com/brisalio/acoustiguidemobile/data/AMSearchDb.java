/*
 * Builds the full-text search index over stops and ads, stored at the versioned path named by
 * "stop-and-ad", "0" and ".fts". An anonymous InlineFtsGenerator decides which text of each model
 * to index under its uid. CacheGenerator.generate feeds it every Stop and then every AMAdModel
 * from the Datastore, and the generator's FullTextSearch is returned.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Iterables;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SearchDb;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.db.CacheGenerator;
import com.brisalio.util.Util;

import org.codehaus.jackson.type.TypeReference;

public class AMSearchDb extends SearchDb
{
	public static FullTextSearch ensureStopAndAdFts0(Context context)
	{
		final InlineFtsGenerator<VersionedModel> generator = new InlineFtsGenerator<VersionedModel>(versionedPath(context, "stop-and-ad", "0", ".fts")) {
			@Override
			public void addItem(final VersionedModel val) {
				if(val instanceof Stop) {
					final Stop stop = (Stop)val;
					// Keywords are indexed as plain text, and titles and subtitles as HTML, all
					// under the stop's uid so that a hit maps back to the stop; a stop with no
					// current-language entry contributes only its keywords.
					addText(stop.keywords, stop.uid);

					final Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
					if (i18n != null) {
						addHtml(i18n.title, stop.uid);
						for (final Stop.StopSectionByLanguage section : i18n.sections) {
							addHtml(section.title, stop.uid);
							addHtml(section.subtitle, stop.uid);
							for (final Stop.StopSectionByLanguage_Images image : section.images) {
								addHtml(image.title, stop.uid);
								addHtml(image.subtitle, stop.uid);
							}
						}
					}

				} else if(val instanceof AMAdModel) {
					// An ad contributes only its current-language keywords, and only when they are
					// non-empty.
					final AMAdModel ad = (AMAdModel)val;
					final AMAdModel.ByLanguage i18n = Util.byLanguage(ad.i18n);
					if (i18n != null && !TextUtils.isEmpty(i18n.keywords)) {
						addHtml(i18n.keywords, ad.uid);
					}
				}
			}
		};
		
		final Iterable<VersionedModel> data = Iterables.concat(
				Datastore.iterate(new TypeReference<Stop>() { }), 
				Datastore.iterate(new TypeReference<AMAdModel>() { })
		);
		
		CacheGenerator.generate(data.iterator(), generator);
		
		return generator.getFts();
	}
}
