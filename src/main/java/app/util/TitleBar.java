/*
 * Wraps a title bar that screens include, looking up its views once under a root view. The left
 * icon and one right-hand view, either the icon or the text, get the given listeners and are
 * hidden when a listener is null. The setters then change the title, icons, text and background,
 * and setting an icon or text shows that view again.
 */
package app.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dk.simple.R;

/**
 * The title bar that screens include: a left icon, the title, and a right icon or right text.
 * A side whose listener is null stays hidden until an icon or a text is set on it.
 */
public class TitleBar {
    /**
     * The title's parent view, which takes the background colour.
     */
    private final View bar;
    private final ImageView left;
    private final TextView title;
    private final ImageView right;
    private final TextView rightText;

    public TitleBar(Activity activity, View.OnClickListener leftListener, View.OnClickListener rightListener) {
        this(activity.getWindow().getDecorView(), leftListener, rightListener, false);
    }

    public TitleBar(Activity activity, View.OnClickListener leftListener, View.OnClickListener rightListener,
                    boolean rightIsText) {
        this(activity.getWindow().getDecorView(), leftListener, rightListener, rightIsText);
    }

    public TitleBar(View root, View.OnClickListener leftListener, View.OnClickListener rightListener) {
        this(root, leftListener, rightListener, false);
    }

    private TitleBar(View root, View.OnClickListener leftListener, View.OnClickListener rightListener,
                     boolean rightIsText) {
        title = root.findViewById(R.id.actiontitle);
        // The bar is not looked up by id but taken as the title's parent, so the title must sit
        // directly inside the bar layout.
        bar = (View) title.getParent();
        left = root.findViewById(R.id.actionleft);
        right = root.findViewById(R.id.actionright);
        rightText = root.findViewById(R.id.actionbar_right);
        left.setOnClickListener(leftListener);
        // GONE rather than INVISIBLE, so the hidden view takes no room and the title can shift.
        left.setVisibility(leftListener == null ? View.GONE : View.VISIBLE);
        // Only the side chosen here gets the listener and the visibility change; the other
        // right-hand view keeps the visibility its layout gives it.
        View rightSide = rightIsText ? rightText : right;
        rightSide.setOnClickListener(rightListener);
        rightSide.setVisibility(rightListener == null ? View.GONE : View.VISIBLE);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setTitle(int textRes) {
        title.setText(textRes);
    }

    /**
     * Resolves the string through the given activity, so the activity's own resources and
     * configuration decide the text.
     */
    public void setTitle(int textRes, Activity activity) {
        setTitle(activity.getString(textRes));
    }

    public void setLeftIcon(int drawableRes) {
        // A left icon set here shows even when no listener was given, and then it does nothing on
        // tap.
        left.setImageResource(drawableRes);
        left.setVisibility(View.VISIBLE);
    }

    public void setRightIcon(int drawableRes) {
        right.setImageResource(drawableRes);
        right.setVisibility(View.VISIBLE);
    }

    public void setRightText(String text) {
        rightText.setText(text);
        rightText.setVisibility(View.VISIBLE);
    }

    public void setBackgroundRes(int colorRes) {
        bar.setBackgroundResource(colorRes);
    }
}
