/*
 * Hosts one screen; each creation shows a new EventFragment through the base class's showFragment.
 */
package com.garririx.client.activities;

import android.os.Bundle;

import com.garririx.client.fragments.EventFragment;

public class EventActivity extends BaseFragActivity
{
	@Override
	public void onCreate( Bundle savedInstanceData )
	{
		super.onCreate( savedInstanceData );
		
		showFragment( new EventFragment(), false );
	}
}
