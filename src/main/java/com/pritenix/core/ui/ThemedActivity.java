/*
 * Applies the preferred theme id, unless it is -1, before super.onCreate, because setTheme must
 * come before view creation to take effect.
 */
package com.pritenix.core.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pritenix.core.PritenixPreferences;

public class ThemedActivity extends AppCompatActivity
{
	private void applyCurrentTheme()
	{
		int themeId = PritenixPreferences.getCurrentThemeId( this );
		if ( themeId != -1 )
		{
			setTheme( themeId );
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		applyCurrentTheme();
		
		super.onCreate( savedInstanceState );
	}
}
