/*
 * Tests ChatActivity against a Firebase thread under ttn/tchat/<notice id>, with the signed-in
 * agent as user 1 and a second agent, Amel, as user 2. open starts the chat from a notice as a tap
 * would and returns the thread. stored reads one node once and waits for it, and fromAmel builds
 * the other agent's messages. The tests cover sent and received texts with the recu flag, gallery
 * images uploaded to the server and fetched back, a page that is no image, and the read-only info
 * flash.
 */
package com.zentatix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.syvono.chatview.data.Message;
import com.syvono.chatview.widget.ChatView;
import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.model.ModelMessage;
import com.zentatix.orange.model.ModelNotif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest extends AppCase {
    /**
     * Kept so a test can destroy the activity and check what it stops doing.
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity chat;
    /**
     * Polled by the tests to see each message the screen shows.
     */
    private List<Message> shown;

    // The chat of a notice, as a tap on it opens it; its thread in the tree.
    private DatabaseReference open(int id, String iccid) {
        signedIn();
        // The second argument is the ICCID; the info-flash test passes the text Nouveau message
        // there instead.
        ModelNotif notice = new ModelNotif(1700000000000L, iccid, "08123456", null, 3);
        notice.setId(id);
        controller = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("params", notice)).setup();
        chat = controller.get();
        shown = ((ChatView) chat.findViewById(R.id.chatView)).getMessageList();
        return FirebaseDatabase.getInstance().getReference("ttn/tchat/" + id);
    }

    /**
     * Reads a node once through a single-value listener and polls until the snapshot arrives.
     */
    private static DataSnapshot stored(DatabaseReference ref) {
        final DataSnapshot[] node = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                node[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
        Await.until(() -> node[0] != null);
        return node[0];
    }

    /**
     * Messages from this helper come from user 2, an agent other than the signed-in user 1.
     */
    private static ModelMessage fromAmel(String text, List<String> images) {
        ModelMessage message = new ModelMessage();
        message.setIduser(2);
        message.setNom("Amel");
        message.setMessage(text);
        message.setImageList(images);
        return message;
    }

    @Test
    public void aSentTextShowsRightAndAnotherAgentsLeftWithRecu() {
        DatabaseReference thread = open(7001, "893210010000000101");
        ((EditText) chat.findViewById(R.id.chat_input)).setText("Bonjour");
        chat.findViewById(R.id.chat_send).performClick();
        Await.until(() -> shown.size() == 1);
        assertEquals(Message.RightSimpleMessage, shown.get(0).getType());
        // The first child of the thread is the message just sent, stored with the sender's id.
        ModelMessage sent = stored(thread).getChildren().iterator().next().getValue(ModelMessage.class);
        assertEquals(1, sent.getIduser());
        assertEquals("Bonjour", sent.getMessage());

        DatabaseReference amel = thread.push();
        amel.setValue(fromAmel("Carte reçue", null));
        Await.until(() -> shown.size() == 2);
        assertEquals(Message.LeftSimpleMessage, shown.get(1).getType());
        assertEquals("Amel", shown.get(1).getUserName());
        // Receiving another agent's message while the chat is open sets its recu child to true.
        assertEquals(Boolean.TRUE, stored(amel.child("recu")).getValue(Boolean.class));

        // the chat closed, a later message is not marked received
        controller.destroy();
        DatabaseReference late = thread.push();
        late.setValue(fromAmel("Encore là ?", null));
        // The main looper is drained so that any listener still attached would have run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stored(late.child("recu")).getValue(Boolean.class));
    }

    @Test
    public void pickedImagesAreUploadedAndSentAndAnotherAgentsImageIsFetched() throws Exception {
        DatabaseReference thread = open(7002, "893210010000000102");
        chat.findViewById(R.id.chat_gallery).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ClipData picked = null;
        // Two JPEGs of widths 40 and 41 make two different files for one pick.
        for (int i = 0; i < 2; i++) {
            File photo = File.createTempFile("pick", ".jpg", chat.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ClipData.Item item = new ClipData.Item(Uri.fromFile(photo));
            if (picked == null) picked = new ClipData("images", new String[]{"image/jpeg"}, item);
            else picked.addItem(item);
        }
        // a picked file that is not an image is left out
        File text = File.createTempFile("pick", ".txt", chat.getCacheDir());
        Files.write(text.toPath(), "pas une image".getBytes());
        picked.addItem(new ClipData.Item(Uri.fromFile(text)));
        Intent result = new Intent();
        result.setClipData(picked);
        // Three files come back with the result: two images and one text file.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, result);
        Await.until(() -> shown.size() == 1);
        assertEquals(Message.RightMultipleImages, shown.get(0).getType());
        // Only the two images reach the message; the text file is dropped.
        assertEquals(2, shown.get(0).getImageList().size());
        List<String> urls = stored(thread).getChildren().iterator().next().getValue(ModelMessage.class).getImageList();
        // The second URL must point to an uploaded file named img...jpg under a numeric folder.
        assertTrue(urls.get(1), urls.get(1).matches("/web/upload/\\d+/img.*\\.jpg"));
        // Each uploaded image adds one row to TTN__FICHIER on the server.
        assertEquals(2, server.rows("select id from TTN__FICHIER").size());

        // Not cached here, the image comes from the server.
        File cached = new File(chat.getCacheDir(), new File(urls.get(0)).getName());
        // The cache file named after the URL's last segment is deleted, so showing the image needs
        // a fresh download.
        assertTrue(cached.delete());
        thread.push().setValue(fromAmel(null, Collections.singletonList(urls.get(0))));
        Await.until(() -> shown.size() == 2);
        assertEquals(Message.LeftSingleImage, shown.get(1).getType());
        // The downloaded image is shown from a content URI and written back to the cache.
        assertEquals("content", shown.get(1).getImageList().get(0).getScheme());
        assertTrue(cached.length() > 0);
    }

    @Test
    public void imagesComeInWhileTheScreenGoesOnAndAPageThatIsNoImageStaysALink() throws Exception {
        DatabaseReference thread = open(7003, "893210010000000103");
        // replying makes the server answer with an HTML page rather than an image.
        replying("<html>introuvable</html>", 2000);
        thread.push().setValue(fromAmel(null, Collections.singletonList("/web/upload/1/absent.jpg")));
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // Draining the main looper must take under 1500 ms, so the image fetch does not hold up
        // the main thread.
        assertTrue(System.currentTimeMillis() - start < 1500);
        Await.until(() -> shown.size() == 1);
        // As the answer is no image, the message keeps its https link.
        assertEquals("https", shown.get(0).getImageList().get(0).getScheme());
    }

    @Test
    public void anInfoFlashIsReadOnlyAndShowsNoOtherAgent() {
        DatabaseReference thread = open(7004, "Nouveau message");
        // An info flash hides the sender view and titles the toolbar INFO FLASH.
        assertEquals(View.GONE, chat.findViewById(R.id.chat_sender).getVisibility());
        assertEquals("INFO FLASH", ((Toolbar) chat.findViewById(R.id.toolbar_chat)).getTitle());
        thread.push().setValue(fromAmel("Promo", null));
        ModelMessage mine = fromAmel("Vu", null);
        mine.setIduser(1);
        thread.push().setValue(mine);
        // Only the signed-in agent's own message appears; Amel's, pushed first, is left out.
        Await.until(() -> shown.size() == 1);
        assertEquals("Vu", shown.get(0).getBody());
    }
}
