/*
 * Checks the sign-out menu action from start to finish. It builds MainActivity through AppCase's
 * main helper and reads FirebaseMessaging's private topic set by reflection to confirm both topics
 * are subscribed. It then taps the sign-out item and waits for the activity to finish. Finally it
 * checks that the topics were left, the stored user was cleared and LoginActivity was started.
 */
package com.zentatix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.data.PrefApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest extends AppCase {

    @Test
    public void signingOutLeavesTheTopicsForgetsTheAgentAndShowsLogin() throws Exception {
        MainActivity main = main(null);
        // The subscribed topics sit in a private field, so reflection is the only way the test can
        // see them; the same set reference is checked again after sign-out.
        Field field = FirebaseMessaging.class.getDeclaredField("topics");
        field.setAccessible(true);
        Set<?> topics = (Set<?>) field.get(FirebaseMessaging.getInstance());
        assertTrue(topics.containsAll(Arrays.asList("ttn", "ttn1")));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_deconnecter, 0);
        Await.until(main::isFinishing);
        assertTrue(Collections.disjoint(topics, Arrays.asList("ttn", "ttn1")));
        assertNull(PrefApp.getUser(app));
        Intent next;
        // Started intents come back in start order, so this skips any without a component, such as
        // implicit ones, until the first explicit start.
        do next = shadowOf(main).getNextStartedActivity(); while (next.getComponent() == null);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
