package com.brisalio.autour.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.dialogs.OptionDialogParams;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the active language, automatically or by asking the user.
 */
public class SelectLanguageOperation extends Operation {
	public interface Delegate {
		void selectedLanguage(String language, boolean languageChanged);
	}
	
	private Application application;
	private Delegate delegate;
	
	private boolean makeAutomaticChoice;
	private boolean forceSelection;
	
	public SelectLanguageOperation(final Application application) {
		this.application = application;
	}
	public void setDelegate(final Delegate delegate) {
		this.delegate = delegate;
	}
	public void setMakeAutomaticChoice(boolean makeAutomaticChoice) {
		this.makeAutomaticChoice = makeAutomaticChoice;
	}
	public void setForceSelection(boolean forceSelection) {
		this.forceSelection = forceSelection;
	}
	
	@Override
	public void run() {
		// collect the available languages
        List<String> languages;
		// Without an application, the configured languages stand in for the available ones.
		if (application != null) {
			languages = application.availableLanguages();
		} else {
			languages = Lists.newArrayList(Autour.getConfig().getSupportedLanguages());
		}

        SharedPreferences sharedPreferences = Autour.getAndroidApplication().getSharedPreferences(Loader.preferenceName, Context.MODE_PRIVATE);
        final String previousSelection = sharedPreferences.getString("ActiveLanguage", null);
		String choice;
		
		// The saved choice comes first, then the device language.
		if (!TextUtils.isEmpty(previousSelection)) {
			choice = previousSelection;
			
		} else {
			// is a supported language even available
			choice = Platform.getDeviceLanguage();
		}
		
		if (!languages.contains(choice)) {
			choice = null;
			// search for any valid setting
			List<String> deviceLanguages = Platform.getDeviceLanguages();

            if (deviceLanguages.size() > 1) {
				// Index 0 is skipped and the loop stops at the first supported match:
				// device list x, a, b with a and b supported picks a.
				for(int i=1; i<deviceLanguages.size(); i++){
					String language = deviceLanguages.get(i);
					if (languages.contains(language)){
						choice = language;
						break;
                    }

                }
            }
        }
		
		// fall back to the first language if no choice is left to the user
		if ((makeAutomaticChoice || languages.size() == 1) && TextUtils.isEmpty(choice) && languages.size() > 0) {
			choice = languages.get(0);
		}
		
		// An automatic choice overrides force; without a usable choice, flow falls through to the
		// dialog.
		if (!forceSelection || makeAutomaticChoice) {
			if (!TextUtils.isEmpty(choice)) {
				// make choice, since it is both present and allowed
				final String selectedLanguage = choice;
				// A null previous selection counts as a change.
				final boolean languageChanged = !selectedLanguage.equals(previousSelection);
				runOnUi(new Runnable() {
					@Override public void run() {
						setLanguage(selectedLanguage, languageChanged);
					}
				});
				
				// Blocks until setLanguage on the UI thread calls markComplete, or until cancel.
				while (!waitAndCheckComplete()) {}
				return;
			}
		}

		
		// string fields
		String dialogTitle = S.DIALOG_TITLE_LANGUAGE();
		String dialogMessage = S.CHOOSE_LANGUAGE();
		// With no current choice the dialog shows only the options.
		if (TextUtils.isEmpty(choice)) {
			// override titles
			dialogTitle = null;
			dialogMessage = null;
		}

		// show choice modal
		List<OptionDialogParams.Option> options = new ArrayList<>();
        for (final String language : languages) {
			Locale languageLocale = new Locale(language);
			String title = Util.getLocalizedLanguage(languageLocale);
			// The entry matching choice is marked with a bullet; a change is judged against the
			// saved value, where a null saved value counts as a change.
			final boolean languageChanged = !language.equals(previousSelection);
			
			if (language.equals(choice)) {
				// mark the current choice
                title += " \u2022";
            }
			
			options.add(new OptionDialogParams.Option(title, new OptionDialogParams.Responder(){
				@Override public void optionSelected(OptionDialogParams dialog, OptionDialogParams.Option option) {
					SelectLanguageOperation.this.setLanguage(language, languageChanged);
				}
			}));
        }

        OptionDialogParams.Builder builder = OptionDialogParams.builder();
		if (!TextUtils.isEmpty(dialogTitle)) builder.setTitle(dialogTitle);
		if (!TextUtils.isEmpty(dialogMessage)) builder.setMessage(dialogMessage);
        OptionDialogParams params = builder.setOptions(options).build();
        LoaderMediator.get().showOptionDialog(params, "language-dialog");

		while (!waitAndCheckComplete()) {}
	}
	
	/**
	 * Order matters: save and apply, notify the change, hand to the delegate, then markComplete to
	 * release the waiting thread.
	 */
	private void setLanguage(String language, boolean languageChanged) {
		SelectLanguageOperation.setLanguage(Autour.getAndroidApplication(), language);
		
		if (languageChanged) {
			LoaderMediator.get().loaderWillChangeLanguage();
		}
		
		if (delegate != null) { delegate.selectedLanguage(language, languageChanged); }
		markComplete();
	}
	
	/** Set the language without saving a new preference. */
	public static void setLocale(Context context, String language) {
		Locale locale = new Locale(language);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		
		// The configuration is updated only when the language differs.
		if (!config.locale.getLanguage().equals(language)) {
			// API 17 and later use setLocale; older levels assign the field directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				config.setLocale(locale);
			} else {
				config.locale = locale;
			}
			
			context.getResources().updateConfiguration(config, null);
		}
	}
	
	/** Set the language and save preference for re-launching. */
	public static void setLanguage(Context context, String language) {
		SharedPreferences preferences = context.getSharedPreferences(Loader.preferenceName, Context.MODE_PRIVATE);
		// commit writes synchronously, so the choice is stored before the locale changes.
		preferences.edit().putString("ActiveLanguage", language).commit();
		
		Locale locale = new Locale(language);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		
		if (!config.locale.getLanguage().equals(language)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				config.setLocale(locale);
			} else {
				config.locale = locale;
			}
			
			context.getResources().updateConfiguration(config, null);

            // The default locale changes only along with the configuration; the datastore language
            // is set every time.
            Locale.setDefault(locale);
		}

		Datastore.set_language(language);
	}
}
