/*
 * A row for an app-info list, inflated from info_list_item, showing a name with either a value or
 * a next arrow. The three set overloads configure the row as a section header, a key/value pair,
 * or a clickable navigation row. None of them restores visibility, margins or theme ids changed by
 * another overload, so a row behaves as expected only when set once after inflation.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.util.Platform;

public class AppInfoItemView extends FrameLayout
{
	private ThemedImageView nextButton;
	private ThemedTextView infoName;
	private ThemedTextView infoValue;
	private LinearLayout infoContainer;

	public AppInfoItemView(Context context)
	{
		this(context, (AttributeSet)null);
	}
	
	public AppInfoItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context)
	{
		View.inflate(context, R.layout.info_list_item, this);
		infoName = (ThemedTextView)this.findViewById(R.id.infoName);
		infoValue = (ThemedTextView)this.findViewById(R.id.infoValue);
		infoContainer = (LinearLayout)this.findViewById(R.id.infoContainer);
		nextButton = (ThemedImageView)this.findViewById(R.id.nextButton);
	}
	
	/**
	 * Header form: a non-empty name adds a 25 dp top margin to separate sections, while an empty
	 * name keeps the current margin. The label is rethemed as info_item_header and the value is
	 * hidden.
	 */
	public void set(String name)
	{
		if(!TextUtils.isEmpty(name)) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)infoContainer.getLayoutParams();
			params.topMargin = Platform.pxFromDp(25.0F, getContext());
			infoContainer.setLayoutParams(params);
		}
		
		infoName.setText(name);
		infoName.getThemer().setId("info_item_header");
		infoValue.setVisibility(View.GONE);
	}
	
	/**
	 * Key/value form: sets both texts and leaves visibility and theming as inflated.
	 */
	public void set(String key, String value)
	{
		infoName.setText(key);
		infoValue.setText(value);
	}
	
	/**
	 * Navigation form: hides the value, shows the next arrow and makes the whole row clickable.
	 */
	public void set(String name, OnClickListener listener) {
		infoName.setText(name);
		infoValue.setVisibility(View.GONE);
		nextButton.setVisibility(View.VISIBLE);
		this.setOnClickListener(listener);
	}
	
}
