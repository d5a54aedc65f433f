/*
 * Tests the text filter of the ChatView message adapter on a bare activity. filter runs a query
 * and pumps the main looper until the filter reports completion. The test checks that messages
 * match by case-insensitive substring, that an empty query brings every message back without
 * touching the ChatView's own list, and that image messages without text are not matched.
 */
package com.zentatix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.TextView;

import com.syvono.chatview.data.Message;
import com.syvono.chatview.data.MessageAdapter;
import com.syvono.chatview.widget.ChatView;
import com.zentatix.orange.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {

    private static void filter(MessageAdapter adapter, String query) throws InterruptedException {
        final boolean[] done = {false};
        adapter.getFilter().filter(query, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        // Filtering runs on the filter's own thread, then publishes on the main looper.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Message message(String body, int type) {
        Message message = new Message();
        message.setBody(body);
        message.setType(type);
        return message;
    }

    @Test
    public void filterKeepsTheMatchingMessagesAndAnEmptyQueryAllOfThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatView chatView = new ChatView(activity, null);
        activity.setContentView(chatView);
        chatView.addMessage(message("Bonjour", Message.LeftSimpleMessage));
        chatView.addMessage(message("Carte SIM reçue", Message.RightSimpleMessage));
        chatView.addMessage(message("Bonne journée", Message.RightSimpleMessage));
        RecyclerView list = chatView.findViewById(R.id.chat_list);
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();

        filter(adapter, "BON");
        // A further idle lets the RecyclerView lay out the filtered rows before its children are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // BON matches Bonjour and Bonne journée regardless of case, but not Carte SIM reçue.
        assertEquals(2, list.getChildCount());
        assertEquals("Bonjour", ((TextView) list.getChildAt(0).findViewById(R.id.message_body)).getText().toString());
        assertEquals("Bonne journée", ((TextView) list.getChildAt(1).findViewById(R.id.message_body)).getText().toString());

        filter(adapter, "");
        assertEquals(3, adapter.getItemCount());
        // Filtering changes only what the adapter shows; the ChatView still holds all three
        // messages.
        assertEquals(3, chatView.getMessageList().size());

        // an image has no text
        chatView.addMessage(message(null, Message.LeftSingleImage));
        chatView.addMessage(message("Autre carte", Message.LeftSimpleMessage));
        filter(adapter, "carte");
        // carte matches Carte SIM reçue and Autre carte, and the null-bodied image is skipped.
        assertEquals(2, adapter.getItemCount());
    }
}
