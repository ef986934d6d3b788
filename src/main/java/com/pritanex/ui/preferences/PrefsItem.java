/*
 * Abstract base for one preference entry. It holds the label text, font size, context and an
 * initialised flag, while subclasses supply the container view, take layout params, reload their
 * value and set up user interaction.
 */
package com.pritanex.ui.preferences;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class PrefsItem {
	protected boolean initialised = false;
	protected String text;
	protected Context context;
	protected int fontSize;
	
	public abstract RelativeLayout getContainer();
	public abstract void setContainerParams(RelativeLayout.LayoutParams params);
	public abstract void reload();
	abstract protected void setInteraction();
	
	public String getText() {
		return text;
	}
	
	public void setText(String newText){
		text = newText;
	}

	public int getTextSize(){
		return fontSize;
	}
	
	public void setTextSize(int newTextSize){
		fontSize = newTextSize;
	}
	
}
