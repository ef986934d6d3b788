/*
 * Stand-in for the support library's android.support.v7.widget.Space (gridlayout-v7), which no
 * served version still holds: a view that draws nothing and only takes up the room its layout
 * parameters ask for.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class Space extends View {

    public Space(Context context) {
        super(context);
        setVisibility(INVISIBLE);
    }

    @Override
    public void draw(Canvas canvas) {
    }

    /**
     * Under AT_MOST this fills the offered size; the library's Space keeps its smaller minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}
