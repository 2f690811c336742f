/*
 * Base for models whose text lives in a map from language code to a per-language object of type L.
 * byLanguage looks up the Datastore's current language or a given one; when the language is null
 * or has no entry, it returns a new empty L made from the constructor's class, so callers never
 * get null.
 */
package com.brisalio.acoustiguidemobile.data;

import com.google.common.base.Throwables;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class AMVersionedModel<L> extends VersionedModel {

	@JsonProperty
	protected Map<String, L> i18n;

    private final Class<L> byLanguageClass;

    public AMVersionedModel(final Class<L> clazz) {
        byLanguageClass = clazz;
    }
	
	public boolean hasLanguage() {
		final String language = Datastore.get_language();
		// True only when i18n exists and holds a non-null entry for the current language.
		return (i18n == null ? null : i18n.get(language)) != null;
	}

	public L byLanguage() {
		return byLanguage(Datastore.get_language());
	}

	public L byLanguage(String language) {
		final L l;
		if (language == null)
			l = emptyLanguage();
		else {
			final L byLanguage = i18n == null ? null : i18n.get(language);
			l = byLanguage != null ? byLanguage : emptyLanguage();
		}
		
		return l;
	}

	private L emptyLanguage() {
		// Creates a blank per-language instance through reflection.
		try {
			// L needs an accessible no-argument constructor; otherwise the checked exception is
			// rethrown unchecked by Throwables.propagate.
			return byLanguageClass.newInstance();
		} catch (IllegalAccessException e) {
			throw Throwables.propagate(e);
		} catch (InstantiationException e) {
			throw Throwables.propagate(e);
		}
	}
}
