package com.pritanex.ui.preferences;

import android.content.Context;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritanex.Pritanex;
import com.pritanex.PritanexNoExclusiveAccessException;

/**
 * Numeric field bound to an int preference. The stored default is shown as the hint and used when
 * the field is left empty.
 */
public class PrefsInt extends PrefsItem {
	private boolean initialised = false;
	private RelativeLayout layoutContainer;
    
	private TextView textField;
	private EditText numField;
	private String prefID;

	public PrefsInt(Context context, String text, String pritanexPrefID, int fontSize) {
		prefID = pritanexPrefID;
		this.context = context;
		this.fontSize = fontSize;
		this.text = text;
	}

	public RelativeLayout getContainer(){
		if(!initialised) {
			final int textIdentifier = 1; //Allows other components to align with the text

			//Create the container to be passed back to the user
			layoutContainer = PrefsComponentFactory.createContainerLayout(context);

			//Create the text field
			textField = PrefsComponentFactory.createText(context, text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, fontSize, RelativeLayout.CENTER_VERTICAL);
			textField.setPadding(0,0,0,15);
			textField.setId(textIdentifier); //This is the RelativeLayout id, NOT the R.id resource
			layoutContainer.addView(textField);

			//Create the number field
			numField = PrefsComponentFactory.createEditText(context, InputType.TYPE_CLASS_NUMBER, Gravity.RIGHT, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.BELOW, textField.getId());
			// Six ems wide, enough for the eight characters allowed.
			numField.setEms(6);
			// Eight digits top out at 99,999,999, below the int maximum of 2,147,483,647, so
			// parseInt cannot overflow on digit input.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(8); //Applies a max length of 8 characters
			numField.setFilters(FilterArray);
			numField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			layoutContainer.addView(numField);

			initialised = true;
			// The listener is attached right after reload starts. setText from reload raises no
			// editor action, so loading is not saved back.
			reload();
			setInteraction();
		}

		return layoutContainer;
	}

	public void reload(){
		if(initialised) {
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
					// The current value fills the field, and the default becomes the hint that an
					// empty field falls back to.
					if (valueAndDefault[0] != null) numField.setText(String.valueOf(valueAndDefault[0]));
					if (valueAndDefault[1] != null) numField.setHint(String.valueOf(valueAndDefault[1]));
				}
			}.execute();
		}

	}

	protected void setInteraction() {
		numField.setOnEditorActionListener(new TextView.OnEditorActionListener() { //Listener for DONE or NEXT pressed on keyboard
			@Override
			public boolean onEditorAction(TextView view, final int actionId, KeyEvent event) {
				// Runs for soft-keyboard actions, which carry no key event, and for action id 0,
				// as from a hardware Enter.
				if (event == null || actionId == 0) {

					//If EditText empty, set it to hint (default) value
					if (numField.getText().toString().length() == 0 && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)) {
						// An empty field on DONE or NEXT takes the default from the hint before
						// saving.
						numField.setText(numField.getHint());
					}

					new Thread(){
						//Perform the work on a separate thread to keep the UI responsive
						public void run() {
							try {
								// Non-empty text is saved only on DONE or NEXT. Empty text can
								// only reach the else branch on other actions, and there the
								// default is stored.
								if(numField.getText().toString().length() != 0){
									//Save the entered value on DONE or NEXT
									if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
										Pritanex.getInstance().setIntPreference(prefID, Integer.parseInt(numField.getText().toString()));
										Pritanex.getInstance().savePreferences();
									}
								}
								else{
									//If no text entered, then set to default value.
									Pritanex.getInstance().setIntPreference(prefID, Pritanex.getInstance().getDefaultIntPreference(prefID));
									Pritanex.getInstance().savePreferences();
								}
							} catch (PritanexNoExclusiveAccessException e) { }
						}
					}.start();
				}
				// Returning false leaves the event unconsumed, so the keyboard's default handling,
				// such as closing on DONE, still runs.
				return false;
			}
		});
	}


	/**
	 * Set the layout parameters for the PrefsInt's container.
	 * Only call AFTER you have retrieved the container using getContainer().
	 *
	 * @param params Relative Layout Params.
	 */
	public void setContainerParams(RelativeLayout.LayoutParams params) {
		this.layoutContainer.setLayoutParams(params);
	}

}
