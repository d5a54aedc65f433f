// Stand-in for the StateViews library's builder: keeps, per tag, what a state screen shows
// (title, text, icon, button) and the shared button colours and icon size, for UIView.StateView.
package sakout.mehdi.StateViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class StateViewsBuilder {
    private static StateViewsBuilder instance = new StateViewsBuilder();
    private final Map<String, State> states = new HashMap<>();
    private int buttonBackgroundColor;
    private int buttonTextColor;
    private int iconSize;

    /** One registered state; buttonText null means no button. */
    public static final class State {
        public final String title;
        public final String text;
        public final Drawable icon;
        public final String buttonText;
        public final View.OnClickListener buttonListener;

        State(String title, String text, Drawable icon, String buttonText, View.OnClickListener buttonListener) {
            this.title = title;
            this.text = text;
            this.icon = icon;
            this.buttonText = buttonText;
            this.buttonListener = buttonListener;
        }
    }

    private StateViewsBuilder() {
    }

    /** Starts a new set of states, replacing any registered before. */
    public static StateViewsBuilder init(Context context) {
        instance = new StateViewsBuilder();
        return instance;
    }

    public static StateViewsBuilder getInstance() {
        return instance;
    }

    public StateViewsBuilder addState(String tag, String title, String text, Drawable icon, String buttonText) {
        return addState(tag, title, text, icon, buttonText, null);
    }

    public StateViewsBuilder addState(String tag, String title, String text, Drawable icon, String buttonText, View.OnClickListener buttonListener) {
        states.put(tag, new State(title, text, icon, buttonText, buttonListener));
        return this;
    }

    public StateViewsBuilder setButtonBackgroundColor(int color) {
        buttonBackgroundColor = color;
        return this;
    }

    public StateViewsBuilder setButtonTextColor(int color) {
        buttonTextColor = color;
        return this;
    }

    public StateViewsBuilder setIconSize(int size) {
        iconSize = size;
        return this;
    }

    /** The state registered under tag, or null. */
    public State getState(String tag) {
        return states.get(tag);
    }

    public int getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    /** In pixels; 0 when never set. */
    public int getIconSize() {
        return iconSize;
    }
}
