/*
 * Shows magnetic-card reads from the magstripe singleton in three text views, one per track, and a
 * button empties them. The listener is registered when the view is created and removed in
 * onDestroyView, tying its callbacks to the layout's lifetime. Decoded and raw reads write to the
 * same three views, so whichever event arrives last decides what is shown.
 */
package com.pritanex.ui.demos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritanex.PritanexMagstripe;
import com.pritanex.PritanexMagstripeListener;
import com.pritanex.PritanexUtil;
import com.pritanex.R;

public class PritanexMagstripeDemoFragment extends PritanexDemoFragment {
    @Override
    public boolean isSupported() {
        return PritanexMagstripe.getInstance().isMagstripeSupported();
    }

    @Override
    public String toString() {
        return "Magstripe Demo";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View ret = inflater.inflate(R.layout.fragment_magstripe_demo, container, false);
        Button clearButton = (Button) ret.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        PritanexMagstripe.getInstance().addEventListener(magstripeListener);
        return ret;
    }

    @Override
    public void onDestroyView() {
        PritanexMagstripe.getInstance().removeEventListener(magstripeListener);
        super.onDestroyView();
    }

    @Override
    public void pritanexConnectedEvent() {

    }

    private PritanexMagstripeListener magstripeListener = new PritanexMagstripeListener() {
        @Override
        public void magstripeReadEvent(byte[] track1, byte[] track2, byte[] track3) {
            // Track arrays and view ids sit in parallel arrays, so index i handles track i+1 in
            // one loop.
            byte tracks[][] = new byte[][]{track1, track2, track3};

            int textViews[] = new int[]{R.id.textViewDemoData1, R.id.textViewDemoData2, R.id.textViewDemoData3};
            for (int i = 0; i < 3; i++) {
                // A null track shows Invalid, an empty one Not present, and any other is turned
                // into a String with the platform default charset.
                if (tracks[i] == null) setText(textViews[i], "Invalid");
                else if (tracks[i].length == 0) setText(textViews[i], "Not present");
                else setText(textViews[i], new String(tracks[i]));
            }
        }

        @Override
        public void magstripeRawReadEvent(byte[] track1raw, byte[] track2raw, byte[] track3raw) {
            byte tracks[][] = new byte[][]{track1raw, track2raw, track3raw};

            int textViews[] = new int[]{R.id.textViewDemoData1, R.id.textViewDemoData2, R.id.textViewDemoData3};
            for (int i = 0; i < 3; i++) {
                // There is no null check here, so every raw track array must be non-null;
                // non-empty tracks are shown as hex from getHexString after a Raw: prefix.
                if (tracks[i].length == 0)
                    setText(textViews[i], "Not present");
                else
                    setText(textViews[i], "Raw: " + PritanexUtil.getHexString(tracks[i]));
            }

        }
    };

    /**
     * Empties all three track views; the next read fills them again.
     */
    private void clear() {
        setText(R.id.textViewDemoData1, "");
        setText(R.id.textViewDemoData2, "");
        setText(R.id.textViewDemoData3, "");
    }
}
