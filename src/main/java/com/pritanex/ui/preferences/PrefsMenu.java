/*
 * Builds a preferences screen inside a given RelativeLayout. Items are collected with
 * addToRootMenu, then displayMenu stacks their containers top to bottom and puts a reset button
 * under the last one. The button asks for confirmation, resets Pritanex preferences on a
 * background task, and then calls reload on every item so each shows the reset values. All items
 * must be added before displayMenu is called, since it lays out only what the Vector holds at that
 * moment.
 */
package com.pritanex.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pritanex.Pritanex;
import com.pritanex.PritanexNoExclusiveAccessException;
import com.pritanex.R;

import java.util.Vector;

public class PrefsMenu {
	
	int resetButtonPositionIdentifier = 1;
	
	/**
	 * Items in display order; in displayMenu, the item at index i gets view id i + 1.
	 */
	Vector<PrefsItem> preferences = new Vector<PrefsItem>();
	RelativeLayout layout;
	Button resetPreferencesButton;
	
	/**
	 * Class used to build a preference menu. The UI is managed by the object itself.
	 */
	public PrefsMenu(Context context, RelativeLayout mainLayout){
		
		layout = mainLayout;
		
		//Create the reset preferences button and set its text.
		resetPreferencesButton = new Button(context);
		resetPreferencesButton.setText(R.string.reset_preferences);
	 
		connectResetPreferencesButton(context);
		
	}
	
	private void connectResetPreferencesButton(final Context context){
		resetPreferencesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is built on every click; Cancel closes it without doing anything.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.reset_preferences);
				
				builder.setMessage(R.string.confirm_reset_preferences);
				builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						// The reset runs off the UI thread in doInBackground, and onPostExecute
						// runs reloadItems back on the UI thread so the item views can be updated.
						AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>(){

							@Override
							protected Void doInBackground(Void... params) {
								try {
									// A PritanexNoExclusiveAccessException is swallowed, so the
									// items are reloaded even when the reset did not happen.
									Pritanex.getInstance().resetPreferences();
								} catch (PritanexNoExclusiveAccessException e) {}
								
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								reloadItems();
							}
							
						};
						
						task.execute();
					}
				});
				
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				
				builder.create().show();
				
			}
		});
	}
	
	private void reloadItems(){
		for (int i = 0; i < preferences.size(); i++) {
			preferences.elementAt(i).reload();
		}
	}
	
	/**
	 * Adds the provided item to the root menu.
	 * @param preference
	 */
	public void addToRootMenu(PrefsItem preference){
		preferences.addElement(preference);
	}
	
	/**
	 * Formats the layout.
	 */
	public void displayMenu(){
		
		//Build the main layout
		for (int i = 0; i < preferences.size(); i++) {
			
			// Ids start at 1 so that item i can name its predecessor by id i. With three items the
			// ids are 1, 2 and 3, and the third item is placed below id 2.
			preferences.elementAt(i).getContainer().setId(i + 1);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			//Place below the previous item
			params.addRule(RelativeLayout.BELOW, i);
		
			preferences.elementAt(i).setContainerParams(params);
			layout.addView(preferences.elementAt(i).getContainer());
		}
		
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Needs at least one item, since lastElement throws NoSuchElementException on an empty
		// Vector.
		buttonParams.addRule(RelativeLayout.BELOW,preferences.lastElement().getContainer().getId());
		resetPreferencesButton.setLayoutParams(buttonParams);
		layout.addView(resetPreferencesButton);
	}
	
}
