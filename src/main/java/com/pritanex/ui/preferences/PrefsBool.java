package com.pritanex.ui.preferences;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pritanex.Pritanex;
import com.pritanex.PritanexNoExclusiveAccessException;

/**
 * Labelled toggle bound to a boolean Pritanex preference. Every change is written and saved right
 * away.
 */
public class PrefsBool extends PrefsItem {
	public PrefsBool(Context context, String text, String pritanexPrefID, int fontSize) {
		prefID = pritanexPrefID;
		this.context = context;
		this.fontSize = fontSize;
		this.text = text;
	}
	
	private RelativeLayout layoutContainer;
    
	private TextView textField;
	private ToggleButton toggleButton;
	private String prefID;

	/**
	 * Views are built on the first call only, and later calls return the same container.
	 */
	public RelativeLayout getContainer(){
		if(!initialised){
			//Create the container to be passed back to the user
			layoutContainer = PrefsComponentFactory.createContainerLayout(context);
					
			//Create the main text field
			textField = PrefsComponentFactory.createText(context, text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, fontSize, RelativeLayout.CENTER_VERTICAL);
			layoutContainer.addView(textField);
			
			//Create the toggle button
			toggleButton = new ToggleButton(context);
			RelativeLayout.LayoutParams toggleParams;
			toggleParams  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			toggleButton.setLayoutParams(toggleParams);
			layoutContainer.addView(toggleButton);
			
			// The flag must be set before reload(), which does nothing while initialised is false.
			initialised = true;
			reload();
		}
		
		return layoutContainer;
	}

	public void reload(){
		if(initialised){
			//Clear the listener and state, for asynchronous inputs
			toggleButton.setOnCheckedChangeListener(null);
			
			// The preference is read off the UI thread, and the result is applied in onPostExecute
			// on the UI thread.
			new AsyncTask<Void, Void, Boolean>(){
				@Override
				protected Boolean doInBackground(Void... arg0) {
					Boolean checked;
					try {
						checked = Pritanex.getInstance().getBoolPreference(prefID);
					} catch (PritanexNoExclusiveAccessException e) {
						// Without exclusive access the toggle shows unchecked.
						checked = false;
					}
					return checked;
				}
				
				@Override
				protected void onPostExecute(Boolean checked) {
					// The listener is still cleared here, so loading the stored value is not
					// written back as a change.
					toggleButton.setChecked(checked);
					// The listener is attached only after the loaded value is shown.
					setInteraction();
				}
			}.execute();
		}
	}
	
	/**
	 * Set interactivity objects.
	 */
	protected void setInteraction(){
		// Each change is saved on a new thread. Saves that fail for lack of exclusive access are
		// dropped, so the toggle can differ from the stored value.
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, final boolean checked) {
				new Thread(){
					public void run() {
						try {
							Pritanex.getInstance().setBoolPreference(prefID, checked);
							Pritanex.getInstance().savePreferences();
						} catch (PritanexNoExclusiveAccessException e) { }		
					}
				}.start();
			}
		});
	}
	
	/**
	 * Set the layout parameters for the PrefsBool's container.
	 * Only call AFTER you have retrieved the container using getContainer().
	 * 
	 * @param params Relative Layout Params.
	 */
	public void setContainerParams(RelativeLayout.LayoutParams params) {
		this.layoutContainer.setLayoutParams(params);
	}
}
