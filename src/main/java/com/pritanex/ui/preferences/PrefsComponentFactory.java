package com.pritanex.ui.preferences;

import android.content.Context;
import android.support.v7.widget.Space;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritanex.R;

/**
 * Static builders for preference views. Each view gets RelativeLayout.LayoutParams, so it is meant
 * to sit inside a RelativeLayout.
 */
public class PrefsComponentFactory {
	
	/**
	 * Creates a RelativeLayout which is most of the PrefsX containers.
	 * It is also used to create the main headers in the preferences tab.
	 * 
	 * @param context App context.
	 * @return Configured RelativeLayout for input.
	 */
	public static RelativeLayout createContainerLayout(Context context) {
		// Defaults to full width and content height, with no alignment rule.
		return createContainerLayout(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Creates a RelativeLayout which is most of the PrefsX containers.
	 * It is also used to create the main headers in the preferences tab.
	 * 
	 * @param context App context.
	 * @return Configured RelativeLayout for input.
	 */
	public static RelativeLayout createContainerLayout(Context context, int width, int height) {
		// -1 for both alignment arguments means no rule is added.
		return createContainerLayout(context, width, height, -1, -1);
	}
	
	/**
	 * <p>Creates a RelativeLayout which is most of the PrefsX containers.
	 * It is also used to create the main headers in the preferences tab.</p>
	 * 
	 * <p>The alignment rule is only applied when horizontalAlignment is not -1.</p>
	 * 
	 * @param context App context.
	 * @return Configured RelativeLayout for input.
	 */
	public static RelativeLayout createContainerLayout(Context context, int width, int height, int horizontalAlignment, int alignmentTarget) {
		RelativeLayout layoutContainer = new RelativeLayout(context);
		
		//Create the parameters and apply them to the new RelativeLayout object
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		// With -1 no rule is added and alignmentTarget is ignored.
		if(horizontalAlignment != -1) layoutParams.addRule(horizontalAlignment, alignmentTarget);
		layoutContainer.setLayoutParams(layoutParams);
		
		return layoutContainer;
	}
	
	/**
	 * Creates an EditText view.
	 * 
	 * @param context App context.
	 * @return Configured EditText for input.
	 */
	public static EditText createEditText(Context context, int inputType, int gravity, int width, int height, int absoluteAlign, int alignment, int alignmentTarget) {
		EditText editText = new EditText(context);
		editText.setInputType(inputType);
		editText.setGravity(gravity);
		
		//Create the parameters and apply them to the new EditText object
		RelativeLayout.LayoutParams numParams = new RelativeLayout.LayoutParams(width, height);
		// The one-argument addRule sets a parent-relative rule such as ALIGN_PARENT_RIGHT.
		numParams.addRule(absoluteAlign);
		// This rule points at a sibling id such as the label, so that sibling must have a set id.
		numParams.addRule(alignment, alignmentTarget);
		editText.setLayoutParams(numParams);
		
		return editText;
	}

	/**
	 * Creates a Spinner view.
	 * 
	 * @param context App context.
	 * @return Configured Spinner for input.
	 */
	public static Spinner createSpinner(Context context, String[] options, int width, int height, int horizontalAlignment, int relativeAlignment, int relativeTarget) {
		Spinner spinner = new Spinner(context);
		// Rows use the dropdown_item layout, and a row's position equals its index in options.
		ArrayAdapter<String> optionsList = new ArrayAdapter<String>(context, R.layout.dropdown_item, options);
		spinner.setAdapter(optionsList);
		// Padding is cleared so the spinner lines up with the other fields.
		spinner.setPadding(0,0,0,0);

		//Create the parameters and apply them to the new Spinner object
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(horizontalAlignment);
		params.addRule(relativeAlignment, relativeTarget);
		spinner.setLayoutParams(params);
		
		return spinner;
	}
	
	/**
	 * <p>Creates a TextView view.</p>
	 * 
	 * <p>As well as setting the text directly, the following options can be passed as arguments:
	 * <li>Gravity.CENTER_VERTICAL
	 * <li>Gravity.CENTER_HORIZONTAL
	 * <li>Gravity.LEFT
	 * <li>Gravity.TOP
	 * <li>Gravity.BOTTOM
	 * <li>Gravity.RIGHT
	 * <li>Gravity.CENTER
	 * </p>
	 * 
	 * @param context App context.
	 * @return Configured TextView.
	 */
	public static TextView createText(Context context, String text, int width, int height, int gravity, int textSize, int alignment) {
		TextView textField = new TextView(context);
		textField.setText(text);
		textField.setGravity(gravity);
		// Size is in sp, so text follows the user's font scale.
		textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		//Create the parameters and apply them to the new TextView object
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(width, height);
		// The rule is given TRUE, so only verbs that need no anchor fit here, such as
		// CENTER_VERTICAL or ALIGN_PARENT_LEFT.
		textParams.addRule(alignment, RelativeLayout.TRUE);
		textField.setLayoutParams(textParams);
		
		return textField;
	}

	/**
	 * Creates a space item.
	 * 
	 * @param context App context.
	 * @param width Width of space.
	 * @param height Height of space.
	 * @return Space item.
	 */
	public static Space createSpacer(Context context, int width, int height) {
		Space spacer = new Space(context);
		// No alignment rule is set, so the spacer sits at the parent's top-left unless placed by
		// others.
		spacer.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		return spacer;
	}

	/**
	 * Creates a Space view.
	 * 
	 * @param context App context.
	 * @param width Width of space.
	 * @param height Height of space.
	 * @param alignment Not applied.
	 * @param alignmentTarget Not applied.
	 * @return Space item.
	 */
	public static Space createSpacer(Context context, int width, int height, int alignment, int alignmentTarget) {
		Space spacer = new Space(context);
		spacer.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		return spacer;
	}
	
	/**
	 * Creates a LinearLayout container.
	 * 
	 * @param context App context.
	 * @return Configured LinearLayout.
	 */
	public static LinearLayout createLinearLayout(Context context, int orientation) {
		return createLinearLayout(context, orientation, -1, -1);
	}
	
	/**
	 * Creates a LinearLayout container.
	 * 
	 * @param context App context.
	 * @param alignmentRule Alignment rule to apply to the layout, use -1 for no alignment.
	 * @param alignmentSubject Alignment rule anchor, use -1 for no alignment.
	 * @return Configured LinearLayout.
	 */
	public static LinearLayout createLinearLayout(Context context, int orientation, int alignmentRule, int alignmentSubject) {
		LinearLayout layout = new LinearLayout(context);
		// Width and height are fixed to full width and content height. Only the alignment varies.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 for alignmentRule skips the rule, and alignmentSubject is then ignored.
		if(alignmentRule != -1) params.addRule(alignmentRule, alignmentSubject);
		layout.setLayoutParams(params);
		layout.setOrientation(orientation);
		return layout;
	}
}
