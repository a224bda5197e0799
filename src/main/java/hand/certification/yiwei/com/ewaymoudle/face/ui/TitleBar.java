/*
 * Builds a title bar in code inside a FrameLayout from two TextViews, a label pinned to the start
 * edge and a centered title. The setters style each of them, and the click listener is attached to
 * the left label only.
 */
package hand.certification.yiwei.com.ewaymoudle.face.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The screens' title bar: a back image with text on the left and a title in the middle.
 */
public class TitleBar extends FrameLayout {

    private final TextView mLeftText;
    private final TextView mTitle;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLeftText = new TextView(context);
        mLeftText.setText("返回");
        mLeftText.setGravity(Gravity.CENTER_VERTICAL);
        // Full height with vertical centering keeps the label and any image beside it in the
        // middle of the bar, whatever height the layout gives it.
        addView(mLeftText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        mTitle = new TextView(context);
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setLeftImageResource(int resId) {
        // Puts the drawable left of the label's text at its intrinsic size; 0 for the other sides
        // means none.
        mLeftText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setLeftTextColor(int color) {
        mLeftText.setTextColor(color);
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        mLeftText.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setTitleColor(int color) {
        mTitle.setTextColor(color);
    }

    public void setTitleSize(float size) {
        // The size is taken in sp, so it follows the user's font scale.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
