/*
 * Gives the rest of the app localized interface text through named static getters, so callers
 * never pass a context around. Every method has the same shape: it takes the object returned by
 * Autour.getAndroidApplication(), calls getString with the R.string field of the same name, and
 * returns that text unchanged. The class keeps no fields and caches nothing, so calls can come in
 * any order and each one does a fresh lookup. The only requirement is that the Autour application
 * object already exists. Any formatting, unit conversion, or choice between alternative messages
 * belongs to the caller.
 */
package com.brisalio.acoustiguidemobile;

import com.brisalio.autour.Autour;

/**
 * This class provides static methods for accessing all localizable strings.
 */
public class S {
	
	// LABELS
	public static String LABEL_KEYCODE() {
		// Every getter in this class dereferences the result of Autour.getAndroidApplication()
		// without a null check. If that call returns null, this line and every other one like it
		// throws NullPointerException at the point of use. That includes JVM unit tests that run
		// without a working application object.
		return Autour.getAndroidApplication().getString(R.string.LABEL_KEYCODE);
	}
	/**
	 * Android's getString never hands back null. If the current configuration has no value for the
	 * identifier and there is no default, it throws Resources.NotFoundException instead. So a
	 * caller gets either a real String or an exception, never an empty placeholder invented here.
	 */
	public static String LABEL_SALON() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SALON);
	}
	/**
	 * The text comes back as a plain String. getString strips any styling spans stored in the
	 * resource, so bold or italic markup in a translation does not reach the caller. Keep the
	 * single-letter name exactly as written, because it must match the referenced field.
	 */
	public static String LABEL_A() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_A);
	}
	/**
	 * Nothing is cached, so each call repeats the resource lookup. A value copied into a
	 * long-lived field keeps whatever text was current when it was read. Re-reading through the
	 * getter is what picks up resources resolved under a later configuration.
	 */
	public static String LABEL_ABOUT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ABOUT);
	}
	/**
	 * Each getter refers to its field statically. Renaming or deleting the matching string
	 * resource breaks compilation here, so a missing key shows up at build time, not as a runtime
	 * lookup miss.
	 */
	public static String LABEL_ALERT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ALERT);
	}
	/**
	 * LABEL_FILTER_NEAR_ME, LABEL_NEAR_ME and LABEL_NEAR read three separate resources. Editing or
	 * translating one leaves the other two unchanged, even if their wording happens to match.
	 */
	public static String LABEL_FILTER_NEAR_ME() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_NEAR_ME);
	}
	/**
	 * LABEL_FILTER_SHOW_ALL and LABEL_ALL are separate entries. Callers that want the same wording
	 * in both places must keep the two resources in step themselves.
	 */
	public static String LABEL_FILTER_SHOW_ALL() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_SHOW_ALL);
	}
	public static String LABEL_MENU() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_MENU);
	}
	/**
	 * LABEL_MULTIMEDIA_MENU is its own resource, not built from LABEL_MENU. Changing the general
	 * menu label does not alter this one.
	 */
	public static String LABEL_MULTIMEDIA_MENU() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_MULTIMEDIA_MENU);
	}
	public static String LABEL_BEGIN() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_BEGIN);
	}
	public static String LABEL_LIST() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LIST);
	}
	public static String LABEL_MAP() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_MAP);
	}

	/**
	 * The resource is looked up through the application object, and the calling screen plays no
	 * part in the result. Two screens asking at the same moment get the same text.
	 */
	public static String LABEL_MORE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_MORE);
	}

	public static String LABEL_ALL() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ALL);
	}

	public static String LABEL_NEAR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_NEAR);
	}
	public static String LABEL_NEAR_ME() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_NEAR_ME);
	}
	/**
	 * LABEL_CANCEL and the later CANCEL getter read different resources. Swapping one call for the
	 * other can change the visible wording even though the method names look interchangeable.
	 */
	public static String LABEL_CANCEL() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_CANCEL);
	}
	public static String LABEL_ZOOM() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ZOOM);
	}
	public static String LABEL_GAME() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_GAME);
	}
	/**
	 * LABEL_NEXT and LABEL_PREVIOUS are independent lookups. Deciding which button shows which
	 * text is left to the caller.
	 */
	public static String LABEL_NEXT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_NEXT);
	}
	public static String LABEL_PREVIOUS() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_PREVIOUS);
	}
	public static String LABEL_DONE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_DONE);
	}
	public static String LABEL_ENABLE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ENABLE);
	}
	public static String LABEL_BACK() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_BACK);
	}
	/**
	 * The text is returned as a fixed label. This getter does not check whether anything has
	 * actually been purchased.
	 */
	public static String LABEL_ALREADY_PURCHASED_THIS() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ALREADY_PURCHASED_THIS);
	}
	public static String LABEL_SORT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SORT);
	}
	public static String LABEL_SORT_BY_STOP() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_STOP);
	}
	public static String LABEL_SORT_BY_DISTANCE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_DISTANCE);
	}
	public static String LABEL_MAP_OFFLINE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_MAP_OFFLINE);
	}
	public static String LABEL_PAUSE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_PAUSE);
	}
	public static String LABEL_PLAY() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_PLAY);
	}
	/**
	 * The plain and _SELECTED favourite labels are two separate resources. The caller picks one
	 * based on its own favourite state, because this class holds no state to choose from.
	 */
	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE);
	}
	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED);
	}
	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_LOCATE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_LOCATE);
	}
	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_SHARE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_SHARE);
	}
	public static String LABEL_NAVIGATE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_NAVIGATE);
	}
	public static String LABEL_MAYBE_NEXT_TIME() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_MAYBE_NEXT_TIME);
	}
	public static String LABEL_TAKE_THE_TOUR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_TAKE_THE_TOUR);
	}
	public static String LABEL_UNLOCK_THIS_TOUR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_UNLOCK_THIS_TOUR);
	}
	public static String LABEL_DOWNLOAD_THIS_TOUR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_DOWNLOAD_THIS_TOUR);
	}
	public static String LABEL_DELETE_THIS_TOUR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_DELETE_THIS_TOUR);
	}
	public static String LABEL_UNLOCK_ALL_TOURS() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_UNLOCK_ALL_TOURS);
	}
	public static String LABEL_NOT_APPLICABLE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_NOT_APPLICABLE);
	}
	public static String LABEL_QUIZ() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ);
	}
	public static String LABEL_QUESTION() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_QUESTION);
	}
	/**
	 * The stored text is returned as is, with no arguments substituted. If it contains format
	 * specifiers, the caller must fill them in, for example with String.format.
	 */
	public static String LABEL_X_OF_Y() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_X_OF_Y);
	}
	/**
	 * If a caller does format this text, its arguments must match the specifiers in every
	 * translation. A mismatch throws at the caller's String.format call, not here.
	 */
	public static String LABEL_SECTION_X_OF_Y() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SECTION_X_OF_Y);
	}
	public static String LABEL_ADVERTISEMENT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ADVERTISEMENT);
	}
	public static String LABEL_DELETE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_DELETE);
	}
	public static String LABEL_CLEAR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_CLEAR);
	}
	public static String LABEL_EDIT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_EDIT);
	}
	public static String LABEL_NO() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_NO);
	}
	public static String LABEL_RETRY() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_RETRY);
	}
	/**
	 * LABEL_QUIZ_X_OF_Y, LABEL_X_OF_Y and LABEL_SECTION_X_OF_Y are three distinct resources. Each
	 * translation must keep its own placeholders consistent with how its caller formats it.
	 */
	public static String LABEL_QUIZ_X_OF_Y() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_X_OF_Y);
	}
	public static String LABEL_QUIZ_PROGRESS() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_PROGRESS);
	}
	public static String LABEL_QUIZ_RESULTS() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_RESULTS);
	}
	/**
	 * The points label is only a word or phrase. Adding up or displaying the numeric score happens
	 * elsewhere.
	 */
	public static String LABEL_QUIZ_PTS() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_PTS);
	}
	public static String LABEL_QUIZ_SCORE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_SCORE);
	}
	public static String LABEL_QUIZ_YOUR_SCORE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_YOUR_SCORE);
	}
	public static String LABEL_GOOD_JOB() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_GOOD_JOB);
	}
	public static String LABEL_GET_READY() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_GET_READY);
	}
	public static String LABEL_YOU_CHOSE_CORRECTLY() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_YOU_CHOSE_CORRECTLY);
	}
	/**
	 * The correct and wrong answer messages, and the two timing messages below, are separate
	 * lookups. Choosing which one to show after an answer is entirely the caller's decision.
	 */
	public static String LABEL_SORRY_WRONG_ANSWER() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SORRY_WRONG_ANSWER);
	}
	public static String LABEL_ANSWER_MORE_QUICKLY() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ANSWER_MORE_QUICKLY);
	}
	public static String LABEL_SORRY_TIME_OUT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SORRY_TIME_OUT);
	}
	public static String LABEL_SELECT_IMAGE_SOURCE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SELECT_IMAGE_SOURCE);
	}
	public static String LABEL_IMAGE_SOURCE_CAMERA() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_CAMERA);
	}
	public static String LABEL_IMAGE_SOURCE_LIBRARY() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_LIBRARY);
	}
	public static String LABEL_CLOSE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_CLOSE);
	}
	public static String LABEL_CREDIT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_CREDIT);
	}
	/**
	 * The language labels, twenty-two getters from here to LABEL_LANGUAGE_ZT, each read a fixed
	 * field. There is no method that takes a language code, so supporting another language needs
	 * both a new resource and a new getter.
	 */
	public static String LABEL_LANGUAGE_AR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_AR);
	}
	public static String LABEL_LANGUAGE_CS() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CS);
	}
	public static String LABEL_LANGUAGE_CY() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CY);
	}
	public static String LABEL_LANGUAGE_DE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_DE);
	}
	public static String LABEL_LANGUAGE_EN() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_EN);
	}
	public static String LABEL_LANGUAGE_ES() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ES);
	}
	public static String LABEL_LANGUAGE_FR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_FR);
	}
	public static String LABEL_LANGUAGE_GA() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_GA);
	}
	public static String LABEL_LANGUAGE_HE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HE);
	}
	public static String LABEL_LANGUAGE_HI() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HI);
	}
	public static String LABEL_LANGUAGE_HK() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HK);
	}
	public static String LABEL_LANGUAGE_ID() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ID);
	}
	public static String LABEL_LANGUAGE_IT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_IT);
	}
	public static String LABEL_LANGUAGE_JA() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_JA);
	}
	public static String LABEL_LANGUAGE_KO() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_KO);
	}
	public static String LABEL_LANGUAGE_NL() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_NL);
	}
	public static String LABEL_LANGUAGE_PL() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PL);
	}
	public static String LABEL_LANGUAGE_PT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PT);
	}
	public static String LABEL_LANGUAGE_RU() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_RU);
	}
	public static String LABEL_LANGUAGE_TW() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_TW);
	}
	public static String LABEL_LANGUAGE_ZH() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZH);
	}
	/**
	 * The code suffixes in these method names must match the resource names exactly. Do not expand
	 * or rename them without renaming the resources too.
	 */
	public static String LABEL_LANGUAGE_ZT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZT);
	}
	public static String LABEL_LAUNCH_CAMERA() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LAUNCH_CAMERA);
	}
	public static String LABEL_PHOTO_POINT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_PHOTO_POINT);
	}

	/**
	 * The show and hide transcript labels are a pair. The caller swaps between them as its own
	 * transcript visibility changes.
	 */
	public static String LABEL_TRANSCRIPT_SHOW() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_TRANSCRIPT_SHOW);
	}

	public static String LABEL_TRANSCRIPT_HIDE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_TRANSCRIPT_HIDE);
	}

	/**
	 * LABEL_SHARE, LABEL_SCRAPBOOK_SHARE and SHARE_TITLE further down are independent resources,
	 * so each share entry point can carry different wording.
	 */
	public static String LABEL_SHARE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SHARE);
	}
	public static String LABEL_SCRAPBOOK_SHARE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SCRAPBOOK_SHARE);
	}
	public static String LABEL_SHARING_THIS() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_THIS);
	}
	public static String LABEL_SHARING_ADD_PHOTO() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_ADD_PHOTO);
	}
	public static String LABEL_SHARING_TAKE_A_PHOTO() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_TAKE_A_PHOTO);
	}
	/**
	 * The success and error messages are looked up separately. Nothing here inspects the outcome
	 * of a share.
	 */
	public static String LABEL_SHARING_DIALOG_SUCCESS() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_DIALOG_SUCCESS);
	}

	public static String LABEL_SHARING_DIALOG_ERROR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_DIALOG_ERROR);
	}
	
	/**
	 * The small, medium and large labels carry no size values. Mapping them to actual text
	 * dimensions happens wherever they are used.
	 */
	public static String LABEL_SMALL() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SMALL);
	}
	
	public static String LABEL_MEDIUM() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_MEDIUM);
	}
	
	public static String LABEL_LARGE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LARGE);
	}

	/**
	 * LABEL_YES and LABEL_OK have twins further down, YES and OK, that read different resources.
	 * Check which one a screen already uses before switching, or the wording may shift.
	 */
	public static String LABEL_YES() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_YES);
	}

	public static String LABEL_OK() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_OK);
	}

	public static String KEYPAD_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.KEYPAD_TITLE);
	}
	
	public static String KEYPAD_TEXT_PROMPT() {
		return Autour.getAndroidApplication().getString(R.string.KEYPAD_TEXT_PROMPT);
	}
	
	/**
	 * The try-again prompt is a separate resource from the normal keypad prompt. The caller
	 * decides which one to show after a failed entry.
	 */
	public static String KEYPAD_TEXT_TRY_AGAIN() {
		return Autour.getAndroidApplication().getString(R.string.KEYPAD_TEXT_TRY_AGAIN);
	}

	public static String SEARCH_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SEARCH_TITLE);
	}
	
	public static String SEARCH_ENTER_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.SEARCH_ENTER_TEXT);
	}
	
	public static String SEARCH_LOADING_RESULTS() {
		return Autour.getAndroidApplication().getString(R.string.SEARCH_LOADING_RESULTS);
	}
	
	/**
	 * The no-results title is a fixed string. Counting or checking search results is done by the
	 * caller.
	 */
	public static String SEARCH_SORRY_NO_RESULTS_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SEARCH_SORRY_NO_RESULTS_TITLE);
	}

    /**
     * This method follows the same lookup pattern as its neighbours, despite the different
     * indentation.
     */
    public static String SEARCH_TYPE_HERE() {
		return Autour.getAndroidApplication().getString(R.string.SEARCH_TYPE_HERE);
	}
	
	public static String MENU_ABOUT_APP() {
		return Autour.getAndroidApplication().getString(R.string.MENU_ABOUT_APP);
	}
	
	public static String MENU_CHANGE_LANGUAGE() {
		return Autour.getAndroidApplication().getString(R.string.MENU_CHANGE_LANGUAGE);
	}
	
	/**
	 * MENU_MANAGE_DOWNLOADS and MANAGE_DOWNLOADS_TITLE below are separate resources. The menu
	 * entry and the screen title can therefore differ.
	 */
	public static String MENU_MANAGE_DOWNLOADS() {
		return Autour.getAndroidApplication().getString(R.string.MENU_MANAGE_DOWNLOADS);
	}
	
	public static String MENU_QUIZ() {
		return Autour.getAndroidApplication().getString(R.string.MENU_QUIZ);
	}
	
	public static String MENU_TEXT_SIZE() {
		return Autour.getAndroidApplication().getString(R.string.MENU_TEXT_SIZE);
	}
	public static String MENU_REGISTER() {
		return Autour.getAndroidApplication().getString(R.string.MENU_REGISTER);
	}
	
	public static String DIALOG_TITLE_LANGUAGE() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE);
	}
	
	public static String DIALOG_TEXT_LANGUAGE() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TEXT_LANGUAGE);
	}
	
	/**
	 * DIALOG_TEXT_DOWNLOADING, TOUR_DOWNLOADING and DIALOG_TOUR_DOWNLOADING are three separate
	 * resources. Keep that in mind when a wording change should appear everywhere.
	 */
	public static String DIALOG_TEXT_DOWNLOADING() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TEXT_DOWNLOADING);
	}

	public static String TOUR_DOWNLOADING() {
		return Autour.getAndroidApplication().getString(R.string.TOUR_DOWNLOADING);
	}

	public static String DIALOG_TOUR_NOT_DOWNLOADED() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_NOT_DOWNLOADED);
	}

	public static String DIALOG_TOUR_DOWNLOAD() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_DOWNLOAD);
	}

	public static String DIALOG_TITLE_FAILED() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_FAILED);
	}

	public static String DIALOG_TITLE_DOWNLOAD() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_DOWNLOAD);
	}

	public static String DIALOG_TOUR_DOWNLOADING() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_DOWNLOADING);
	}
	
	public static String DIALOG_TITLE_SELECT_PACK() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_SELECT_PACK);
	}

	public static String DIALOG_TITLE_PLEASE_WAIT() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_PLEASE_WAIT);
	}
	
	/**
	 * The mandatory and optional language-change titles are separate entries. The caller chooses
	 * between them; no flag is taken here.
	 */
	public static String DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY);
	}

	public static String DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL);
	}

	public static String BUTTON_SETTINGS() {
		return Autour.getAndroidApplication().getString(R.string.BUTTON_SETTINGS);
	}
	
	public static String MAP_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.MAP_TITLE);
	}
	
	public static String MAP_LABEL_SELECT_MAP() {
		return Autour.getAndroidApplication().getString(R.string.MAP_LABEL_SELECT_MAP);
	}

	/**
	 * The map error title and text are fixed strings. Whatever failed is not included unless the
	 * caller formats it in.
	 */
	public static String MAP_ERROR_DIALOG_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.MAP_ERROR_DIALOG_TITLE);
	}
	
	public static String MAP_ERROR_DIALOG_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.MAP_ERROR_DIALOG_TEXT);
	}
	
	/**
	 * HEAD and FOOT read resources of exactly these names. Their content is used wherever the
	 * callers put it.
	 */
	public static String HEAD() {
		return Autour.getAndroidApplication().getString(R.string.HEAD);
	}
	
	public static String FOOT() {
		return Autour.getAndroidApplication().getString(R.string.FOOT);
	}
	
	/**
	 * The seconds and minutes strings come back unformatted. A caller inserting a duration must
	 * supply the number itself and pick the right unit string.
	 */
	public static String ACCESSIBILITY_X_SECONDS() {
		return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_X_SECONDS);
	}
	
	public static String ACCESSIBILITY_IMAGE() {
		return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_IMAGE);
	}
	
	public static String ACCESSIBILITY_X_MINUTES() {
		return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_X_MINUTES);
	}
	
	public static String ACCESSIBILITY_OF() {
		return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_OF);
	}
	
	public static String APP_INFO() {
		return Autour.getAndroidApplication().getString(R.string.APP_INFO);
	}
	
	/**
	 * REGISTER_TEXT1 and REGISTER_TEXT2 are independent paragraphs. Their order on screen is fixed
	 * by the caller, not here.
	 */
	public static String REGISTER_TEXT1() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_TEXT1);
	}
	
	public static String REGISTER_TEXT2() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_TEXT2);
	}
	
	public static String REGISTER_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_TITLE);
	}
	
	public static String REGISTER_INFO() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_INFO);
	}
	
	public static String REGISTER_TERMS() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_TERMS);
	}
	
	/**
	 * Each placeholder is its own resource, so a field label can be changed without affecting the
	 * others.
	 */
	public static String REGISTER_PLACEHOLDER_NAME() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_NAME);
	}
	
	public static String REGISTER_PLACEHOLDER_EMAIL() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_EMAIL);
	}
	
	public static String REGISTER_PLACEHOLDER_COUNTRY() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_COUNTRY);
	}
	
	public static String REGISTER_SUBMIT_LABEL() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_SUBMIT_LABEL);
	}
	
	public static String REGISTER_DIALOG_SUCCESS_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_TITLE);
	}
	
	public static String REGISTER_DIALOG_SUCCESS_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_TEXT);
	}
	
	public static String REGISTER_DIALOG_SUCCESS_DONE() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_DONE);
	}
	
	/**
	 * The registration error title and text are static. Nothing from the failed request is merged
	 * in here.
	 */
	public static String REGISTER_DIALOG_ERROR_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_ERROR_TITLE);
	}
	
	public static String REGISTER_DIALOG_ERROR_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_ERROR_TEXT);
	}
	
	public static String ABOUT_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.ABOUT_TITLE);
	}	

	public static String ABOUT_TEXT1() {
		return Autour.getAndroidApplication().getString(R.string.ABOUT_TEXT1);
	}

	public static String ABOUT_TEXT2() {
		return Autour.getAndroidApplication().getString(R.string.ABOUT_TEXT2);
	}
	
	public static String ABOUT_MORE_BUTTON_LABEL() {
		return Autour.getAndroidApplication().getString(R.string.ABOUT_MORE_BUTTON_LABEL);
	}
	
	/**
	 * This only returns message text. It checks no link and throws nothing, whatever its name
	 * suggests.
	 */
	public static String ERROR_HOME_LINK_NOT_SET() {
		return Autour.getAndroidApplication().getString(R.string.ERROR_HOME_LINK_NOT_SET);
	}
	
	/**
	 * PRODUCTION and STAGING are resolved like any other string resource. Their values can
	 * therefore differ between resource configurations, the same as translated text.
	 */
	public static String PRODUCTION() {
		return Autour.getAndroidApplication().getString(R.string.PRODUCTION);
	}

    public static String STAGING() {
		return Autour.getAndroidApplication().getString(R.string.STAGING);
	}
	
	public static String APPLICATION_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.APPLICATION_TITLE);
	}
	
	/**
	 * The autotrigger meters and kilometers strings are distinct from METER and KILOMETER further
	 * down. A change to one unit word does not carry over to the other.
	 */
	public static String AUTOTRIGGER_POPUP_METERS() {
		return Autour.getAndroidApplication().getString(R.string.AUTOTRIGGER_POPUP_METERS);
	}
	
	public static String AUTOTRIGGER_POPUP_KILOMETERS() {
		return Autour.getAndroidApplication().getString(R.string.AUTOTRIGGER_POPUP_KILOMETERS);
	}

    /**
     * Both quiz hint getters keep the same single-call pattern, despite their space-based
     * indentation.
     */
    public static String DIALOG_QUIZ_SCREEN_NAME_HINT() {
        return Autour.getAndroidApplication().getString(R.string.DIALOG_QUIZ_SCREEN_NAME_HINT);
    }

    public static String DIALOG_QUIZ_REGION_HINT() {
        return Autour.getAndroidApplication().getString(R.string.DIALOG_QUIZ_REGION_HINT);
    }

	public static String QUIZ_VIEW_RESULT_BUTTON_LABEL() {
		return Autour.getAndroidApplication().getString(R.string.QUIZ_VIEW_RESULT_BUTTON_LABEL);
	}
	
	public static String QUIZ_REGISTER_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.QUIZ_REGISTER_TEXT);
	}
	
	/**
	 * The quiz retake and question retake labels and dialog messages are four separate resources.
	 * Editing the quiz pair leaves the question pair unchanged.
	 */
	public static String QUIZ_RETAKE_BUTTON_LABEL() {
		return Autour.getAndroidApplication().getString(R.string.QUIZ_RETAKE_BUTTON_LABEL);
	}
	
	public static String QUIZ_RETAKE_DIALOG_MESSAGE() {
		return Autour.getAndroidApplication().getString(R.string.QUIZ_RETAKE_DIALOG_MESSAGE);
	}
	
	public static String QUIZ_LABEL_LETS_GO_BUTTON() {
		return Autour.getAndroidApplication().getString(R.string.QUIZ_LABEL_LETS_GO_BUTTON);
	}
	
	public static String QUIZ_LABEL_SKIP_BUTTON() {
		return Autour.getAndroidApplication().getString(R.string.QUIZ_LABEL_SKIP_BUTTON);
	}
	
	public static String QUESTION_RETAKE_BUTTON_LABEL() {
		return Autour.getAndroidApplication().getString(R.string.QUESTION_RETAKE_BUTTON_LABEL);
	}
	
	public static String QUESTION_RETAKE_DIALOG_MESSAGE() {
		return Autour.getAndroidApplication().getString(R.string.QUESTION_RETAKE_DIALOG_MESSAGE);
	}
	
	public static String MANAGE_DOWNLOADS_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.MANAGE_DOWNLOADS_TITLE);
	}
	
	public static String DELETE_DOWNLOAD_DIALOG_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.DELETE_DOWNLOAD_DIALOG_TITLE);
	}
	public static String DELETE_DOWNLOAD_DIALOG() {
		return Autour.getAndroidApplication().getString(R.string.DELETE_DOWNLOAD_DIALOG);
	}
	
	public static String DOWNLOADING_DOTS() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOADING_DOTS);
	}
	
	/**
	 * DOWNLOAD_REMAINING is returned raw. Any count or size the caller shows alongside it is
	 * calculated and inserted by that caller.
	 */
	public static String DOWNLOAD_REMAINING() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_REMAINING);
	}
	
	public static String DOWNLOAD_FAILED() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED);
	}
	
	/**
	 * DOWNLOAD_RETRY, DOWNLOAD_RETRY_TITLE, IAP_DOWNLOAD_RETRY and LABEL_RETRY are four different
	 * lookups. Make sure a change goes to the one the relevant screen actually reads.
	 */
	public static String DOWNLOAD_RETRY() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY);
	}
	
	public static String DOWNLOAD_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_TITLE);
	}

	public static String DOWNLOAD_CONFIRM() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_CONFIRM);
	}

	public static String DOWNLOAD_WAITING() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_WAITING);
	}
	
	public static String DOWNLOAD_IS_NEEDED() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_NEEDED);
	}
	
	public static String DOWNLOAD_IS_OPTIONAL() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_OPTIONAL);
	}

	/**
	 * The failure variants from here to DOWNLOAD_FAILED_MANDATORY are just texts. Working out
	 * which failure happened is left to the code that calls them.
	 */
	public static String DOWNLOAD_FAILED_VERSION_DEPRECATED() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_VERSION_DEPRECATED);
	}
	
	public static String DOWNLOAD_FAILED_NO_CONTENT() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONTENT);
	}
	
	public static String DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE);
	}
	
	public static String DOWNLOAD_FAILED_NO_CONNECTION_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONNECTION_TITLE);
	}
	
	/**
	 * The optional and mandatory disk-space messages are separate.
	 * IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE is a third, independent variant.
	 */
	public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL);
	}
	
	public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY);
	}
	
	public static String DOWNLOAD_FAILED_NO_LANGUAGE() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_LANGUAGE);
	}
	
	public static String DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE);
	}
	
	public static String DOWNLOAD_FAILED_FATAL() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_FATAL);
	}
	
	public static String DOWNLOAD_RETRY_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY_TITLE);
	}
	
	public static String DOWNLOAD_FAILED_MANDATORY() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_MANDATORY);
	}
	
	public static String PURCHASE_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.PURCHASE_TITLE);
	}
	
	public static String IAP_BUTTON_DOWNLOAD() {
		return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_DOWNLOAD);
	}
	
	public static String IAP_BUTTON_UNAVAILABLE() {
		return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_UNAVAILABLE);
	}
	
	public static String IAP_BUTTON_RESTORE() {
		return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_RESTORE);
	}
	
	/**
	 * The ERR_ getters produce message strings only. They do not test for null maps or images or
	 * raise errors themselves.
	 */
	public static String ERR_MAP_IS_NULL() {
		return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IS_NULL);
	}
	
	public static String ERR_MAP_IMAGE_IS_NULL() {
		return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IMAGE_IS_NULL);
	}

    public static String ERR_ASSET_DOWNLOAD_FAILED() {
        return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_DOWNLOAD_FAILED);
    }

    public static String ERR_ASSET_WITH_ID_DOESNT_EXIST() {
        return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_WITH_ID_DOESNT_EXIST);
    }

    /**
     * This returns the message text alone and does not validate any URL.
     */
    public static String ERR_INVALID_URL() {
        return Autour.getAndroidApplication().getString(R.string.ERR_INVALID_URL);
    }
	
	public static String IAP_UNAVAILABLE_ERROR() {
		return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_ERROR);
	}
	
	/**
	 * Getters with an IOS suffix still read Android string resources in the same way. No platform
	 * check happens here.
	 */
	public static String IAP_UNAVAILABLE_IOS() {
		return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_IOS);
	}

	public static String IAP_UNAVAILABLE_GOOGLE_PLAY() {
		return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_GOOGLE_PLAY);
	}
	
	/**
	 * The Google Play availability messages are separate fixed strings. Detecting whether the
	 * store is present is not done in this class.
	 */
	public static String IAP_UNAVAILABLE_NO_GOOGLE_PLAY() {
		return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_NO_GOOGLE_PLAY);
	}
	
	public static String IAP_UNAVAILABLE() {
		return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE);
	}
	
	/**
	 * The free-price text is a label. Comparing a price to zero is the caller's job.
	 */
	public static String IAP_PRICE_FREE() {
		return Autour.getAndroidApplication().getString(R.string.IAP_PRICE_FREE);
	}
	public static String IAP_DOWNLOAD_RETRY() {
		return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_RETRY);
	}
	public static String IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE() {
		return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE);
	}
	
	/**
	 * The combined Bluetooth and location message pair is separate from the Bluetooth-only and
	 * location-only pairs. The caller picks whichever matches the situation it detected.
	 */
	public static String BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TITLE);
	}
	
	public static String BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TEXT);
	}
	
	public static String LOCATION_SERVICES_DISABLED_TITLE_IOS() {
		return Autour.getAndroidApplication().getString(R.string.LOCATION_SERVICES_DISABLED_TITLE_IOS);
	}
	
	public static String LOCATION_SERVICES_DISABLED_TEXT_IOS() {
		return Autour.getAndroidApplication().getString(R.string.LOCATION_SERVICES_DISABLED_TEXT_IOS);
	}
	
	public static String BLUETOOTH_DISABLED_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_DISABLED_TITLE);
	}
	
	public static String BLUETOOTH_DISABLED_TEXT_ANDROID() {
		return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_DISABLED_TEXT_ANDROID);
	}
	
	public static String BLUETOOTH_DISABLED_TEXT_IOS() {
		return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_DISABLED_TEXT_IOS);
	}
	
	public static String BLUETOOTH_UNSUPPORTED_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_UNSUPPORTED_TITLE);
	}
	
	/**
	 * The unsupported-Bluetooth text is fixed. Checking the hardware is not done here.
	 */
	public static String BLUETOOTH_UNSUPPORTED_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_UNSUPPORTED_TEXT);
	}
	
	public static String NEAR_ME_UNAVAILABLE_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.NEAR_ME_UNAVAILABLE_TEXT);
	}

	public static String NEAR_ME_UNAVAILABLE_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.NEAR_ME_UNAVAILABLE_TITLE);
	}

	/**
	 * The searching text is static and carries no progress or count.
	 */
	public static String NEAR_ME_SEARCHING() {
		return Autour.getAndroidApplication().getString(R.string.NEAR_ME_SEARCHING);
	}

	/**
	 * MEGABYTES and KILOBYTES give unit words only. Dividing a byte count and choosing the unit
	 * happen in the caller.
	 */
	public static String MEGABYTES() {
		return Autour.getAndroidApplication().getString(R.string.MEGABYTES);
	}
	
	public static String KILOBYTES() {
		return Autour.getAndroidApplication().getString(R.string.KILOBYTES);
	}
	
	public static String PLEASE_WAIT() {
		return Autour.getAndroidApplication().getString(R.string.PLEASE_WAIT);
	}
	
	/**
	 * OK, YES, NO and CANCEL are distinct from LABEL_OK, LABEL_YES, LABEL_NO and LABEL_CANCEL.
	 * Translators can give the two sets different text.
	 */
	public static String OK() {
		return Autour.getAndroidApplication().getString(R.string.OK);
	}
	
	public static String YES() {
		return Autour.getAndroidApplication().getString(R.string.YES);
	}
	
	public static String NO() {
		return Autour.getAndroidApplication().getString(R.string.NO);
	}
	
	public static String CANCEL() {
		return Autour.getAndroidApplication().getString(R.string.CANCEL);
	}

	public static String CHOOSE_LANGUAGE() {
		return Autour.getAndroidApplication().getString(R.string.CHOOSE_LANGUAGE);
	}

	/**
	 * The restart notice is text only. Restarting the app or changing the language happens
	 * elsewhere.
	 */
	public static String TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART() {
		return Autour.getAndroidApplication().getString(R.string.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART);
	}
	
	public static String RENTAL_RESET_DIALOG() {
		return Autour.getAndroidApplication().getString(R.string.RENTAL_RESET_DIALOG);
	}

	public static String RENTAL_RESET_DIALOG_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.RENTAL_RESET_DIALOG_TITLE);
	}
	
	/**
	 * MILE, METER and KILOMETER are unit words with no conversion factors. Distances must be
	 * converted before being shown next to them.
	 */
	public static String MILE() {
		return Autour.getAndroidApplication().getString(R.string.MILE);
	}
	
	public static String METER() {
		return Autour.getAndroidApplication().getString(R.string.METER);
	}

	public static String KILOMETER() {
		return Autour.getAndroidApplication().getString(R.string.KILOMETER);
	}
	
	public static String DIALOG_BLUETOOTH_MESSAGE() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_MESSAGE);
	}
	
	public static String DIALOG_BLUETOOTH_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_TITLE);
	}
	
	/**
	 * The admin dialog title is looked up like any other label. Nothing about access is checked
	 * here.
	 */
	public static String DIALOG_ADMIN_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_ADMIN_TITLE);
	}

	public static String LABEL_FULLSCREEN() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_FULLSCREEN);
	}

	public static String FAVOURITES_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.FAVOURITES_TITLE);
	}

	/**
	 * The empty-favourites text is fixed. Deciding that the list is empty is up to the caller.
	 */
	public static String FAVOURITES_TEXT_EMPTY() {
		return Autour.getAndroidApplication().getString(R.string.FAVOURITES_TEXT_EMPTY);
	}

	public static String SCRAPBOOK_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_TITLE);
	}

	public static String SCRAPBOOK_ADD_PHOTO() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_ADD_PHOTO);
	}

	/**
	 * The scrapbook name, email and location placeholders are separate from the
	 * REGISTER_PLACEHOLDER_ entries. The two forms can be worded differently.
	 */
	public static String SCRAPBOOK_NAME_PLACEHOLDER() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_NAME_PLACEHOLDER);
	}

	public static String SCRAPBOOK_EMAIL_PLACEHOLDER() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_EMAIL_PLACEHOLDER);
	}

	public static String SCRAPBOOK_LOCATION_PLACEHOLDER() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_LOCATION_PLACEHOLDER);
	}

	public static String SCRAPBOOK_DONE() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_DONE);
	}

	public static String SCRAPBOOK_SEND() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_SEND);
	}

	public static String SCRAPBOOK_SHARE_DIALOG_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_SHARE_DIALOG_TITLE);
	}

	public static String SCRAPBOOK_SHARE_DIALOG_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_SHARE_DIALOG_TEXT);
	}

	/**
	 * The empty-scrapbook text is returned without checking any scrapbook contents.
	 */
	public static String SCRAPBOOK_TEXT_EMPTY() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_TEXT_EMPTY);
	}

	public static String SCRAPBOOK_VISITING() {
		return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_VISITING);
	}

	public static String CAMERA_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_TITLE);
	}

	public static String CAMERA_DISABLED_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_DISABLED_TEXT);
	}

	public static String CAMERA_FILTER() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_FILTER);
	}

	/**
	 * CAMERA_FILTER_NONE and SHARE_PHOTO_SOURCE_NONE are different resources, even though both
	 * name an empty choice.
	 */
	public static String CAMERA_FILTER_NONE() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_FILTER_NONE);
	}

	public static String CAMERA_FRAMES() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_FRAMES);
	}

	public static String CAMERA_STICKERS() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_STICKERS);
	}

	public static String CAMERA_SAVE() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_SAVE);
	}

	public static String CAMERA_SAVED() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_SAVED);
	}

	public static String CAMERA_QR_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_QR_TEXT);
	}

	/**
	 * The unrecognised-code message is a fixed string. Decoding a scanned image happens outside
	 * this class.
	 */
	public static String CAMERA_QR_NOT_RECOGNIZED_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.CAMERA_QR_NOT_RECOGNIZED_TEXT);
	}

	/**
	 * The subtitle-off label is just text. Turning subtitles off is handled by whatever shows it.
	 */
	public static String VIDEO_SUBTITLE_OFF() {
		return Autour.getAndroidApplication().getString(R.string.VIDEO_SUBTITLE_OFF);
	}

	public static String VIDEO_SUBTITLE_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.VIDEO_SUBTITLE_TITLE);
	}

	public static String SHARE_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_TITLE);
	}

	public static String SHARE_POST() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_POST);
	}

	public static String SHARE_POST_SUCCESS() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_POST_SUCCESS);
	}

	/**
	 * The stored text is returned without substitution. A caller adding error details must format
	 * them in itself, matching each translation.
	 */
	public static String SHARE_POST_ERROR_X() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_POST_ERROR_X);
	}

	public static String SHARE_OK() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_OK);
	}

	public static String SHARE_PHOTO() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO);
	}

	public static String SHARE_PHOTO_SOURCE_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_TITLE);
	}

	public static String SHARE_PHOTO_SOURCE_NONE() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_NONE);
	}

	public static String SHARE_PHOTO_SOURCE_CAMERA() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA);
	}

	public static String SHARE_PHOTO_SOURCE_CAMERA_ROLL() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA_ROLL);
	}

	/**
	 * Service names are resolved through resources like everything else. Their displayed text can
	 * change per configuration without touching code.
	 */
	public static String SHARE_SERVICE_FACEBOOK() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FACEBOOK);
	}

	public static String SHARE_SERVICE_EMAIL() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_EMAIL);
	}

	public static String SHARE_SERVICE_TWITTER() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_TWITTER);
	}

	public static String SHARE_SERVICE_INSTAGRAM() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_INSTAGRAM);
	}

	public static String SHARE_SERVICE_FLICKR() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FLICKR);
	}

	/**
	 * As with SHARE_POST_ERROR_X, any detail inserted into this login error is supplied by the
	 * caller at format time.
	 */
	public static String SHARE_LOGIN_ERROR_X() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_LOGIN_ERROR_X);
	}

	public static String SHARE_LOGOUT() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_LOGOUT);
	}

	public static String SHARE_COULD_NOT_POST() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_POST);
	}

	public static String SHARE_COULD_NOT_LOGIN() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_LOGIN);
	}

	public static String SHARE_ERROR_TIMEOUT() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TIMEOUT);
	}

	public static String SHARE_ERROR_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TITLE);
	}

	public static String SHARE_CANCEL() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_CANCEL);
	}

	public static String SHARE_CLOSE() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_CLOSE);
	}

	/**
	 * Both Twitter error texts are fixed messages. Checking post length or detecting duplicates is
	 * not done here.
	 */
	public static String SHARE_ERROR_TWITTER_TOO_LONG() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_TOO_LONG);
	}

	public static String SHARE_ERROR_TWITTER_DUPLICATE_POST() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_DUPLICATE_POST);
	}

	public static String SHARE_OAUTH_TOO_MANY_REQUESTS() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_TOO_MANY_REQUESTS);
	}

	/**
	 * The clock-related sharing message is text only. This class reads no time.
	 */
	public static String SHARE_OAUTH_CLOCK() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_CLOCK);
	}

	public static String SHARE_FLICKR_NO_PHOTO() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_PHOTO);
	}

	public static String SHARE_FLICKR_NO_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_TITLE);
	}

	public static String SHARE_WARNING_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_WARNING_TITLE);
	}

	public static String SHARE_WARNING_MESSAGE() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_WARNING_MESSAGE);
	}

	/**
	 * The default link is returned as stored text and is not checked or altered here.
	 */
	public static String SHARE_DEFAULT_LINK() {
		return Autour.getAndroidApplication().getString(R.string.SHARE_DEFAULT_LINK);
	}

	/**
	 * The no-connection label does not test connectivity. Showing it is the caller's decision.
	 */
	public static String NO_CONNECTION_LABEL() {
		return Autour.getAndroidApplication().getString(R.string.NO_CONNECTION_LABEL);
	}

	public static String SHARING_DEFAULT_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.SHARING_DEFAULT_TEXT);
	}

	/**
	 * VIEW_PROFILE follows the same pattern as the rest. A new string needs both a resource entry
	 * and a getter shaped like this one.
	 */
	public static String VIEW_PROFILE() {
		return Autour.getAndroidApplication().getString(R.string.VIEW_PROFILE);
	}
}
