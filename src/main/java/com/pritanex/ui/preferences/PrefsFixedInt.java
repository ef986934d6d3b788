package com.pritanex.ui.preferences;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritanex.Pritanex;
import com.pritanex.PritanexNoExclusiveAccessException;

/**
 * Spinner bound to an int preference. The stored value is the selected position, so option order
 * must match the preference values.
 */
public class PrefsFixedInt extends PrefsItem {
	public PrefsFixedInt(Context context, String text, String pritanexPrefID, int fontSize, String[] options) {
		prefID = pritanexPrefID;
		this.context = context;
		this.fontSize = fontSize;
		this.options = options;
		this.text = text;
	}

	private RelativeLayout layoutContainer;
	private Spinner fixedIntSpinner;
	private String[] options;
	private TextView textField;
	private String prefID;

	public RelativeLayout getContainer(){
		if(!initialised) {
			// Ids only need to be unique among this container's children, so the fixed 1 can
			// repeat across items.
			final int textIdentifier = 1; //Allows other components to align with the text

			//Create the container to be passed back to the user
			layoutContainer = PrefsComponentFactory.createContainerLayout(context);

			//Create the text field
			textField = PrefsComponentFactory.createText(context, text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, fontSize, RelativeLayout.CENTER_VERTICAL);
			// Bottom padding leaves room above the spinner placed below the label.
			textField.setPadding(0,0,0,30);
			textField.setId(textIdentifier);
			layoutContainer.addView(textField);

			//Create the spinner
			fixedIntSpinner = PrefsComponentFactory.createSpinner(context, options, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.BELOW, textField.getId());
			layoutContainer.addView(fixedIntSpinner);

			// Must be set before reload(), which is a no-op until then.
			initialised = true;
			reload();
		}

		return layoutContainer;
	}

	/**
	 * Reload the selected value for the spinner.
	 */
	public void reload(){
		if(initialised) {
			//Clear the listener and state, for asynchronous inputs
			fixedIntSpinner.setOnItemSelectedListener(null);

			// Both values are read off the UI thread. The default is fetched, but only the value
			// is used here.
			new AsyncTask<Void, Void, Integer[]>() {
				@Override
				protected Integer[] doInBackground(Void... arg0) {
					Integer[] results = new Integer[2];
					try {
						results[0] = Pritanex.getInstance().getIntPreference(prefID);
						results[1] = Pritanex.getInstance().getDefaultIntPreference(prefID);
					} catch (PritanexNoExclusiveAccessException e) {

					}
					return results;
				}

				@Override
				protected void onPostExecute(Integer[] valueAndDefault) {
					// Selection is set while no listener is attached, and without animation, so it
					// is not saved back.
					if (valueAndDefault[0] != null) {
						fixedIntSpinner.setSelection(valueAndDefault[0], false);
					}

					//Now that default and value are loaded, set interactivity
					setInteraction();
				}
			}.execute();
		}

	}

	/**
	 * Set interactivity objects.
	 */
	protected void setInteraction(){
		fixedIntSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }

			@Override
			public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {

				new Thread(){
					//Perform the work on a separate thread to keep the UI responsive
					public void run() {
						try {
							// The position index is stored, not the option text.
							Pritanex.getInstance().setIntPreference(prefID, parent.getSelectedItemPosition());
							Pritanex.getInstance().savePreferences();
						} catch (PritanexNoExclusiveAccessException e) { }
					}
				}.start();
			}
		});
	}


	/**
	 * Set the layout parameters for the PrefsFixedInt's container.
	 * Only call AFTER you have retrieved the container using getContainer().
	 *
	 * @param params Relative Layout Params.
	 */
	public void setContainerParams(RelativeLayout.LayoutParams params) {
		this.layoutContainer.setLayoutParams(params);
	}
}
