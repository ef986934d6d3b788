/*
 * Asks which device is plugged into the audio jack and broadcasts the answer. The choice goes out
 * as a boolean "smartcard" extra on BROADCAST_ANSWER_INTENT, and the activity then closes.
 */
package com.pritanex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class AudioJackQuestionActivity extends Activity {
	
	public static final String BROADCAST_ANSWER_INTENT = "com.pritanex.AudioJackQuestionActivity.answerBroadcast";
	
	private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int button) {
			Intent intent = new Intent(BROADCAST_ANSWER_INTENT);

			// Only the "Smartcard reader" button is the negative one, so any other button, here
			// "Headphones", reports false.
			if (button == DialogInterface.BUTTON_NEGATIVE) {
				// user chose the smartcard reader
				intent.putExtra("smartcard", true);
			}
			else {
				intent.putExtra("smartcard", false);
			}
			
            // Listeners register for BROADCAST_ANSWER_INTENT to receive the answer.
            sendBroadcast(intent);
            
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    new AlertDialog.Builder(this)
	    	.setMessage("Please choose the device which has been plugged into the audio jack.\n\nWARNING: Choosing Smartcard Reader will cause very loud sounds to be played!")
	    	.setPositiveButton("Headphones", dialogClickListener)
	        .setNegativeButton("Smartcard reader", dialogClickListener)
	        .show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        
        // Leaving the screen without pressing a button closes it, and no answer is broadcast.
        finish();
	}
}
