/*
 * Overlay inflated from view_state that covers its content with a white background. It shows
 * either the spinner or a state built from StateViewsBuilder's entry for a tag. Each display call
 * toggles which of the two halves shows and makes the whole view visible; hideStates removes it
 * again. Its button serves both the shown state and an optional view-wide listener.
 */
package com.zentatix.orange.UIView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatix.orange.R;

import sakout.mehdi.StateViews.StateViewsBuilder;

/**
 * Covers the screen's content with a loading spinner or with one of the states registered in
 * StateViewsBuilder (title, text, icon, optional button); hidden until asked.
 */
public class StateView extends FrameLayout {
    private final View progress;
    private final View stateLayout;
    private final ImageView icon;
    private final TextView title;
    private final TextView text;
    private final Button button;
    /**
     * The state last displayed, read by the button listener; null until displayState runs.
     */
    private StateViewsBuilder.State state;
    private OnClickListener mOnStateButtonClicked;

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_state, this, true);
        progress = findViewById(R.id.state_progress);
        stateLayout = findViewById(R.id.state_layout);
        icon = findViewById(R.id.state_icon);
        title = findViewById(R.id.state_title);
        text = findViewById(R.id.state_text);
        button = findViewById(R.id.state_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state's own listener runs first, then the view-wide one; either may be
                // absent.
                if (state != null && state.buttonListener != null) state.buttonListener.onClick(v);
                if (mOnStateButtonClicked != null) mOnStateButtonClicked.onClick(v);
            }
        });
        setBackgroundResource(R.color.white);
        // Clickable, so touches land on the overlay instead of the views under it.
        setClickable(true);
        setVisibility(GONE);
    }

    public void displayLoadingState() {
        progress.setVisibility(VISIBLE);
        stateLayout.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void displayState(String tag) {
        StateViewsBuilder builder = StateViewsBuilder.getInstance();
        // Kept in the field so a later button click reaches this state's listener.
        state = builder.getState(tag);
        title.setText(state.title);
        text.setText(state.text);
        icon.setImageDrawable(state.icon);
        // The size applies to both sides, and only when the builder gives a positive value;
        // otherwise the layout's size stays, and a later state does not undo a size set earlier.
        if (builder.getIconSize() > 0) {
            icon.getLayoutParams().width = builder.getIconSize();
            icon.getLayoutParams().height = builder.getIconSize();
        }
        // A state without button text shows no button.
        button.setVisibility(state.buttonText != null ? VISIBLE : GONE);
        button.setText(state.buttonText);
        // A value of 0 leaves the button's current colour as it is.
        if (builder.getButtonBackgroundColor() != 0) button.setBackgroundColor(builder.getButtonBackgroundColor());
        if (builder.getButtonTextColor() != 0) button.setTextColor(builder.getButtonTextColor());
        // The spinner and the state layout are never shown together.
        progress.setVisibility(GONE);
        stateLayout.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void hideStates() {
        setVisibility(GONE);
    }

    public void setOnStateButtonClicked(OnClickListener listener) {
        mOnStateButtonClicked = listener;
    }
}
