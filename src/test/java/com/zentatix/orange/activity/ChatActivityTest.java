package com.zentatix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.syvono.chatview.data.Message;
import com.syvono.chatview.widget.ChatView;
import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.model.ModelMessage;
import com.zentatix.orange.model.ModelNotif;
import com.zentatix.orange.uploader.UploadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppCase {
    private ChatActivity chat;
    private List<Message> shown;

    // FileProvider keeps the roots of the first test's data folder in a static cache.
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // The chat of a notice, as a tap on it opens it.
    private void open(int id, String iccid) {
        signedIn();
        ModelNotif notice = new ModelNotif(1700000000000L, iccid, "08123456", null, 3);
        notice.setId(id);
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("params", notice)).setup().get();
        shown = ((ChatView) chat.findViewById(R.id.chatView)).getMessageList();
    }

    private static DataSnapshot stored(String path) {
        final DataSnapshot[] node = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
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

    private static ModelMessage message(int iduser, String nom, String text) {
        ModelMessage message = new ModelMessage();
        message.setIduser(iduser);
        message.setNom(nom);
        message.setMessage(text);
        message.setDate(1700000500000L);
        return message;
    }

    @Test
    public void aSentTextShowsRightAndAnotherAgentsLeftWithRecu() {
        open(7001, "893210010000000101");
        ((EditText) chat.findViewById(R.id.chat_input)).setText("Bonjour");
        chat.findViewById(R.id.chat_send).performClick();
        Await.until(() -> shown.size() == 1);
        assertEquals(Message.RightSimpleMessage, shown.get(0).getType());
        assertEquals("Bonjour", shown.get(0).getBody());
        ModelMessage sent = stored("ttn/tchat/7001").getChildren().iterator().next().getValue(ModelMessage.class);
        assertEquals(1, sent.getIduser());
        assertEquals("Bonjour", sent.getMessage());

        String key = FirebaseDatabase.getInstance().getReference("ttn/tchat/7001").push().getKey();
        FirebaseDatabase.getInstance().getReference("ttn/tchat/7001").child(key).setValue(message(2, "Amel", "Carte reçue"));
        Await.until(() -> shown.size() == 2);
        assertEquals(Message.LeftSimpleMessage, shown.get(1).getType());
        assertEquals("Amel", shown.get(1).getUserName());
        assertEquals(Boolean.TRUE, stored("ttn/tchat/7001/" + key + "/recu").getValue(Boolean.class));
    }

    @Test
    public void pickedImagesAreUploadedAndSentAsOneImageMessage() throws Exception {
        open(7002, "893210010000000102");
        chat.findViewById(R.id.chat_gallery).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ClipData picked = null;
        for (int i = 0; i < 2; i++) {
            File photo = File.createTempFile("pick", ".jpg", chat.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ClipData.Item item = new ClipData.Item(Uri.fromFile(photo));
            if (picked == null) picked = new ClipData("images", new String[]{"image/jpeg"}, item);
            else picked.addItem(item);
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, result);

        Await.until(() -> shown.size() == 1);
        assertEquals(Message.RightMultipleImages, shown.get(0).getType());
        assertEquals(2, shown.get(0).getImageList().size());
        assertEquals("content", shown.get(0).getImageList().get(0).getScheme());
        List<String> urls = stored("ttn/tchat/7002").getChildren().iterator().next().getValue(ModelMessage.class).getImageList();
        assertEquals(2, urls.size());
        assertTrue(urls.get(1), urls.get(1).matches("/web/upload/\\d+/img.*\\.jpg"));
        assertEquals(2, server.rows("select id from TTN__FICHIER").size());
    }

    @Test
    public void anotherAgentsImageIsFetchedFromTheServerAndShowsLeft() throws Exception {
        File photo = new File(app.getFilesDir(), "amel.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final List<String> url = new ArrayList<>();
        UploadManager.uploadFileFromFile(app, photo, new UploadManager.OnUploadComplitListener() {
            @Override
            public void onComplite(String path) {
                url.add(path);
            }

            @Override
            public void onFailed(Throwable error) {
            }
        });
        Await.until(() -> !url.isEmpty());
        open(7003, "893210010000000103");
        ModelMessage image = message(2, "Amel", null);
        image.setImageList(url);
        FirebaseDatabase.getInstance().getReference("ttn/tchat/7003").push().setValue(image);
        Await.until(() -> shown.size() == 1);
        assertEquals(Message.LeftSingleImage, shown.get(0).getType());
        Uri cached = shown.get(0).getImageList().get(0);
        assertEquals("content", cached.getScheme());
        assertTrue(new File(chat.getCacheDir(), "amel.jpg").length() > 0);
    }

    @Test
    public void anInfoFlashIsReadOnlyAndShowsNoOtherAgent() {
        open(7004, "Nouveau message");
        assertEquals(View.GONE, chat.findViewById(R.id.chat_sender).getVisibility());
        assertEquals("INFO FLASH", ((Toolbar) chat.findViewById(R.id.toolbar_chat)).getTitle());
        FirebaseDatabase.getInstance().getReference("ttn/tchat/7004").push().setValue(message(2, "Amel", "Promo"));
        FirebaseDatabase.getInstance().getReference("ttn/tchat/7004").push().setValue(message(1, "Sami", "Vu"));
        Await.until(() -> shown.size() == 1);
        assertEquals("Vu", shown.get(0).getBody());
    }
}
