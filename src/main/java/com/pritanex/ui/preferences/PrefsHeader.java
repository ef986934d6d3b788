/*
 * Builds a collapsible preference section: a header row with a title and a +/- marker, and beneath
 * it a vertical list of child preference items. getContainer must run first, since it creates the
 * views that expandPreference, collapsePreference and the click listener use. Children registered
 * with addSubPreference are only built and attached on the first expand. reload refreshes every
 * child, then collapses the section.
 */
package com.pritanex.ui.preferences;

import android.content.Context;
import android.support.v7.widget.Space;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

public class PrefsHeader extends PrefsItem {

	public PrefsHeader(Context context, String text, int fontSize) {
		this.text = text;
		this.context = context;
		this.fontSize = fontSize;
	}

	private TextView textField;
	private RelativeLayout layoutContainer,headerContainer;
	private LinearLayout childLayout;
	private TextView expanderField;
	/**
	 * expanded matches the marker text; loaded records that the children's containers were
	 * attached to childLayout, which happens once.
	 */
	private boolean expanded = false, loaded = false;

	// Header items
	Vector<PrefsItem> subPreferences = new Vector<PrefsItem>();

	public boolean getExpandedState(){
		return this.expanded;
	}

	/**
	 * Needs getContainer to have run first, or expanderField and childLayout are null. Only
	 * children added before the first call reach the layout, because loaded stays true afterwards.
	 */
	public void expandPreference() {
		expanded = true;
		expanderField.setText("-");

		//If items not loaded into layout, load them
		if(!loaded){
			//Add all to the view
			for(int i = 0; i < subPreferences.size(); i++){
				// Each child's getContainer builds its views on first use, so children stay
				// unbuilt until the header is first opened.
				childLayout.addView(subPreferences.elementAt(i).getContainer());
			}
			loaded = true;
		}

		//Show them all
		childLayout.setVisibility(LinearLayout.VISIBLE);
	}

	public void collapsePreference() {
		expanded = false;
		expanderField.setText("+");
		childLayout.setVisibility(LinearLayout.GONE);
	}

	public RelativeLayout getContainer(){
		if(!initialised) {
			//Title of Header(Left)
			layoutContainer = PrefsComponentFactory.createContainerLayout(context);
			headerContainer = PrefsComponentFactory.createContainerLayout(context);
			// Ids run 1, 2, 3 for the header row, title and spacer, so the BELOW and RIGHT_OF
			// rules below can find the header row and spacer.
			int headContainerID = 1;
			// Must come after headerContainer is created, since the click listener is attached to
			// it.
			setInteraction();
			headerContainer.setId(headContainerID++);
			layoutContainer.addView(headerContainer);
			textField = PrefsComponentFactory.createText(context, text, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, fontSize, RelativeLayout.ALIGN_PARENT_LEFT);
			textField.setPadding(0,15,0,15);
			textField.setId(headContainerID++);
			headerContainer.addView(textField);

			// Create expander text(Right)
			expanderField = PrefsComponentFactory.createText(context, "+", RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, fontSize, RelativeLayout.ALIGN_PARENT_RIGHT);
			expanderField.setPadding(0,15,0,15);
			headerContainer.addView(expanderField);

			//Inset from header view
			Space spacer = PrefsComponentFactory.createSpacer(context, 20, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.BELOW, headerContainer.getId());
			// This createSpacer overload does not apply the BELOW rule; the spacer only supplies a
			// width of 20 and acts as the RIGHT_OF anchor that indents the children.
			spacer.setId(headContainerID++);
			layoutContainer.addView(spacer);

			//Child Layout
			childLayout = new LinearLayout(context);
			RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			childParams.addRule(RelativeLayout.BELOW, headerContainer.getId());
			childParams.addRule(RelativeLayout.RIGHT_OF, spacer.getId());
			childLayout.setLayoutParams(childParams);
			childLayout.setOrientation(LinearLayout.VERTICAL);
			layoutContainer.addView(childLayout);
			// Starts hidden to match expanded being false and the "+" marker.
			childLayout.setVisibility(LinearLayout.GONE);

			initialised = true;
		}

		return layoutContainer;
	}

	public void addSubPreference(PrefsItem preference){
		subPreferences.addElement(preference);
	}

	/**
	 * Reload values for preference headers.
	 */
	@Override
	public void reload(){
		// A child's reload only does work once its container exists, so children never opened load
		// nothing here.
		if(initialised) {
			//Reload all children
			for (int i = 0; i < subPreferences.size(); i++) {
				subPreferences.elementAt(i).reload();
			}

			//Collapse header
			collapsePreference();
		}
	}

	/**
	 * Set interactivity objects.
	 */
	@Override
	protected void setInteraction(){
		headerContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles on each click of the header row; the title and marker sit inside it.
				if(expanded)
					collapsePreference();
				else
					expandPreference();
			}
		});
	}


	/**
	 * Set the layout parameters for the PrefsHeader's container.
	 * Only call AFTER you have retrieved the container using getContainer().
	 *
	 * @param params Relative Layout Params.
	 */
	public void setContainerParams(RelativeLayout.LayoutParams params) {
		this.layoutContainer.setLayoutParams(params);
	}
}
