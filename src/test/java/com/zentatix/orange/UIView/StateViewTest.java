/*
 * Checks the state views WelcomeFragment shows over its content, using a plain FragmentActivity
 * and the same two states MainActivity registers. The search state has no button text and hides
 * the button. The errbtn state shows a white Réssayer button whose click calls the fragment's
 * retry listener and swaps the state layout for a progress bar. hideState hides the whole state
 * view and brings the welcome line back.
 */
package com.zentatix.orange.UIView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentatix.orange.R;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.fragment.WelcomeFragment;
import com.zentatix.orange.model.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sakout.mehdi.StateViews.StateViewsBuilder;

@RunWith(RobolectricTestRunner.class)
public class StateViewTest {

    @Test
    public void welcomeErrorStateShowsItsButtonAndTheClickRetries() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PrefApp.setUser(activity, new Users());
        // The states as MainActivity.initStateView registers them.
        StateViewsBuilder.init(activity)
                .addState("errbtn", "Pas de Connection", "Erreur de recupération de données .",
                        AppCompatResources.getDrawable(activity, R.drawable.ic_nointernet2), "Réssayer", null)
                .addState("search", "Aucune Résultat", "Malheureusement, je n'ai trouvé aucun résultat .",
                        AppCompatResources.getDrawable(activity, R.drawable.ic_noresult), null)
                .setButtonTextColor(0xFFFFFFFF);
        WelcomeFragment welcome = new WelcomeFragment();
        // commitNow adds the fragment at once, so its views can be looked up on the next lines.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, welcome).commitNow();
        final int[] retries = {0};
        welcome.setOnretryClickListener(new WelcomeFragment.OnRetryClickListener() {
            @Override
            public void onClick() {
                retries[0]++;
            }
        });
        // The state view lives in the fragment's layout, so it can only be found after the commit.
        StateView stateView = activity.findViewById(R.id.status_page_welcome);
        Button button = stateView.findViewById(R.id.state_button);

        // A state added without button text leaves the button gone.
        welcome.displayState("search");
        assertEquals("Aucune Résultat", ((TextView) stateView.findViewById(R.id.state_title)).getText().toString());
        assertEquals(View.GONE, button.getVisibility());

        welcome.displayState("errbtn");
        assertEquals(View.VISIBLE, stateView.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Réssayer", button.getText().toString());
        assertEquals(0xFFFFFFFF, button.getCurrentTextColor());
        // performClick returns true only because a click listener is set on the button.
        assertTrue(button.performClick());
        assertEquals(1, retries[0]);
        // The click turns the state view into a loading one: progress shown, state layout gone.
        assertEquals(View.VISIBLE, stateView.findViewById(R.id.state_progress).getVisibility());
        assertEquals(View.GONE, stateView.findViewById(R.id.state_layout).getVisibility());

        welcome.hideState();
        assertEquals(View.GONE, stateView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.line_welcome).getVisibility());
    }
}
