/*
 * Search field with a clear button that forwards text and focus changes to a single Listener. A
 * text watcher reports every edit through textChanged, and the clear button empties the field and
 * hides itself. Focus changes reach the listener after a 100 ms delay, and setText updates the
 * field without telling the listener.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.util.StringUtils;

/**
 * The SearchBar widget.
 */
public class SearchBar extends FrameLayout {

	public interface Listener {
		public void onFocusChange( boolean hasFocus );
		public void onSearchTextChanged( SearchBar searchBar, String query );
	}
	
	private Listener listener;
	private final TextView query;
	private final View clear;
	
	public SearchBar( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		inflate( context, R.layout.search_bar, this );
		// The row order is mirrored for right-to-left locales, and the query gravity below follows
		// the same locale direction.
		HomeActivity.reverseLayoutIfRTL( (LinearLayout)findViewById( R.id.search_contents ) );

		clear = findViewById( R.id.clear );
		clear.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				clearQuery();
			}
		});
		query = (TextView)findViewById( R.id.query );
		
		// Set the text align
		if ( StringUtils.isLocaleRightToLeft() ) {
			query.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
		} else {
			query.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
		}
		
		query.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				if ( actionId == EditorInfo.IME_ACTION_DONE ) {
					// Done drops focus, and the focus handler below then reports hasFocus false to
					// the listener.
					query.clearFocus();
				}
				return false; // not consumed, so the default action still runs
			}
		});
		query.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange( View v, final boolean hasFocus ) {
				if( listener != null ) {
					// The callback runs 100 ms later on this view's handler, with the focus state
					// captured at the moment of the change.
					postDelayed( new Runnable() {

						@Override
						public void run() {
							listener.onFocusChange( hasFocus );							
						}
						
					}, 100 );					
				}
			}
		});
		query.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {}
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
			@Override
			public void afterTextChanged( Editable s ) {
				// Any text change shows the clear button again, including text set through
				// setText.
				if( clear.getVisibility() == View.INVISIBLE )
					clear.setVisibility( View.VISIBLE );
				SearchBar.this.textChanged( s.toString() );
			}
		});
	}

	public SearchBar( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}
	
	public SearchBar( Context context ) {
		this( context, null, 0 );
	}
	
	public CharSequence getText() {
		return query.getText();
	}
	
	public void setText( String text ) {
		// The text watcher runs synchronously inside query.setText, so clearing the listener
		// around that call keeps textChanged from reporting this change made in code; the listener
		// is restored right after.
		Listener sav = listener;
		listener = null; // temporarily disable the listener during setText()
		query.setText( text );
		listener = sav;
	}
	
	public void clearQueryFocus () {
		query.clearFocus();
	}
	
	private void textChanged( String text ) {
		if( listener != null )
			listener.onSearchTextChanged( this, text );
	}
	
	/**
	 * The field is emptied before the button is hidden. The watcher fires during setText while the
	 * button is still visible, so it leaves visibility alone and the listener receives an empty
	 * query. In the reverse order the watcher would show the button again.
	 */
	private void clearQuery() {
		((TextView)findViewById( R.id.query )).setText( "" );
		clear.setVisibility( View.INVISIBLE );
	}

	public void setListener( Listener listener ) {
		this.listener = listener;
	}

	private void logQueryEventToFlurry( String query ) {
		Map<String, String> params = new ImmutableMap.Builder<String, String>().put( Flurry.FLURRY_EVENT_SEARCH_PARAM_QUERY, query ).build();
		FlurryAgent.logEvent( Flurry.FLURRY_EVENT_SEARCH, params, false );
	}
}
