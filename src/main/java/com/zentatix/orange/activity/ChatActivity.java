/*
 * Shows one chat thread stored in Firebase under ttn/tchat/<id>, with a header built from the
 * ModelNotif passed in the Intent. A child listener on the last 100 entries turns each stored
 * ModelMessage into a ChatView Message: the user's own messages go on the right and other senders'
 * on the left, and each received message is marked "recu". Image paths are resolved on a
 * single-thread executor into local content Uris. show() queues on that same executor, so every
 * message is added only after its images and all earlier work have finished. Text is pushed
 * straight from the send button. Camera and gallery images return through onActivityResult, where
 * they are rotated, scaled, written to the cache, uploaded, and then pushed as a message holding
 * the uploaded URLs.
 */
package com.zentatix.orange.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.R;
import com.zentatix.orange.UIView.StateView;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.ModelMessage;
import com.zentatix.orange.model.ModelNotif;
import com.zentatix.orange.model.Users;
import com.zentatix.orange.uploader.UploadManager;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.syvono.chatview.data.Message;
import com.syvono.chatview.widget.ChatView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;

public class ChatActivity extends AppCompatActivity {
    ChatView chatView;
    Toolbar toolbar;
    DatabaseReference ref;
    FirebaseDatabase firebaseDatabase;
    Users user;
    ModelNotif modelNotif;
    /**
     * The two request codes must differ, because onActivityResult uses them to tell a gallery
     * result from a camera result.
     */
    int imagePickerRequestCode = 1880;
    int CAMERA_REQUEST = 1881;
    List<Uri> mSelected;
    StateView stateView;
    /**
     * Labels indexed by modelNotif.getEtats(), so that value must lie in 0..5; any other value
     * throws ArrayIndexOutOfBoundsException in onCreate.
     */
    private final String[] etatx = {"Annulé", "Confirmé", "Remplacé", "En Attente", "Pre-selection", "Porta OK"};
    /**
     * Holds every ModelMessage received by the child listener, in arrival order, including those
     * from other senders that are not displayed in an "INFO FLASH" thread.
     */
    List<ModelMessage> messageList = new ArrayList<>();
    List<Message> msglist=new ArrayList<>();
    String TAG=ChatActivity.class.getName();
    /** Fetches a thread's images off the main thread, one message after another, in order. */
    ExecutorService loader = Executors.newSingleThreadExecutor();
    /** The thread's listener, detached when the chat is destroyed. */
    ChildEventListener chatListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // permitAll lifts StrictMode's checks on the main thread; getBitmapFromURL runs on the
        // loader thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The stored user's id decides which side each message appears on, and it is written into
        // every message this screen sends.
        user = PrefApp.getUser(getApplicationContext());
        // The Intent must carry a ModelNotif under "params" with a non-null iccid, because the
        // header code below and initView dereference it without checks.
        modelNotif = getIntent().getParcelableExtra("params");
        // Runs after modelNotif is set because initView reads its iccid to pick the toolbar title.
        initView();
        TextView tctcin = findViewById(R.id.chat_cin);
        tctcin.setText("N°CIN : " + modelNotif.getCin());
        TextView tctdate = findViewById(R.id.chat_date);
        tctdate.setText("Date : " + getTime(modelNotif.getDate(), "dd/MM/yyyy"));
        TextView tctetat = findViewById(R.id.chat_etat);
        tctetat.setText("Etat : " + etatx[modelNotif.getEtats()]);
        TextView tcticcid = findViewById(R.id.chat_iccid);
        // A thread that has a number shows the number; otherwise it falls back to the ICCID.
        if (modelNotif.getNumero() != null)
            tcticcid.setText("Numéro : " + modelNotif.getNumero());
        else
            tcticcid.setText("ICCID : " + modelNotif.getIccid());
        // An iccid of "Nouveau message" marks a read-only broadcast thread, so the input bar and
        // the hhx header block are hidden and only the user's own messages are listed.
        if (modelNotif.getIccid().equals("Nouveau message")) {
            chatView.showSenderLayout(false);
            findViewById(R.id.hhx).setVisibility(View.GONE);
            TextView tctonglet=findViewById(R.id.titk);
            tctonglet.setText("INFO FLASH");
        }
        else {
            chatView.showSenderLayout(true);
            findViewById(R.id.hhx).setVisibility(View.VISIBLE);
        }
        firebaseDatabase = FirebaseDatabase.getInstance();
        ref = firebaseDatabase.getReference("ttn/tchat/" + modelNotif.getId());
        stateView.displayLoadingState();
        // A single-value read fires once after the initial load even when the thread is empty, so
        // the loading state is cleared in that case too, where onChildAdded never fires.
        ref.limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                stateView.hideStates();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // onChildAdded fires once for each of the last 100 existing entries in key order, then
        // once for each new entry. The returned listener is kept so onDestroy can detach it.
        chatListener = ref.limitToLast(100).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                stateView.hideStates();
                 msglist = chatView.getMessageList();
                ModelMessage msgitem = dataSnapshot.getValue(ModelMessage.class);
                messageList.add(msgitem);
                if (msgitem.getIduser() == user.getId()) {
                    Message myMessage=new Message();
                    myMessage.setBody(msgitem.getMessage());
                    // A message whose image list has two or more entries uses the multiple-images
                    // layout; one entry, or even an empty list, uses the single-image layout. A
                    // null list means text only.
                    if (msgitem.getImageList()!=null) {
                        myMessage.setImageList(fetch(msgitem.getImageList()));
                        if (msgitem.getImageList().size()>1)
                            myMessage.setType(Message.RightMultipleImages);
                        else
                            myMessage.setType(Message.RightSingleImage);
                    }
                    else{
                        myMessage.setType(Message.RightSimpleMessage);
                    }
                    myMessage.setTime(getTime(msgitem.getDate(),"dd MMM yyyy HH:mm"));
                    show(myMessage);
                } else if (msgitem.getIduser() != user.getId() && !modelNotif.getIccid().equals("Nouveau message")) {
                    Message myMessage=new Message();
                    myMessage.setBody(msgitem.getMessage());
                    if (msgitem.getImageList()!=null) {
                        myMessage.setImageList(fetch(msgitem.getImageList()));
                        if (msgitem.getImageList().size()>1)
                            myMessage.setType(Message.LeftMultipleImages);
                        else
                            myMessage.setType(Message.LeftSingleImage);
                    }
                    else{
                        myMessage.setType(Message.LeftSimpleMessage);
                    }
                    myMessage.setTime(getTime(msgitem.getDate(),"dd MMM yyyy HH:mm"));
                    myMessage.setUserName(msgitem.getNom());
                    show(myMessage);
                    // Setting recu to true only updates this child, which fires onChildChanged
                    // rather than onChildAdded, so the message is not added twice.
                    ref.child(dataSnapshot.getKey()).child("recu").setValue(true);
                }

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        chatView.setOnClickSendButtonListener(new ChatView.OnClickSendButtonListener() {
            @Override
            public void onSendButtonClick(String msg) {
                // The message is stored with no image list, which makes the child listener render
                // it as a simple text message when it comes back.
                ModelMessage message = new ModelMessage();
                message.setDate(new Date().getTime());
                message.setIduser(user.getId());
                message.setMessage(msg);
                message.setNom(user.getNom());
                // push() generates a key that sorts after existing ones, so the new message stays
                // inside limitToLast(100) and reaches this screen through the child listener
                // rather than being added locally.
                ref.push().setValue(message, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                    }
                });
            }
        });
        chatView.setOnClickCameraButtonListener(new ChatView.OnClickCameraButtonListener() {
            @Override
            public void onCameraButtonClicked() {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Any previous capture is deleted so the camera writes a fresh file at the fixed
                // path that the CAMERA_REQUEST branch of onActivityResult later reads.
                new File(getCacheDir(), "MyPhoto.jpg").delete();
                File file = new File(getCacheDir(), "MyPhoto.jpg");
                // The authority is the package name plus ".provider", and it must match a
                // FileProvider declared with that authority. The same authority is used in
                // getBitmapFromURL.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file));
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        });
        chatView.setOnClickGalleryButtonListener(new ChatView.OnClickGalleryButtonListener() {
            @Override
            public void onGalleryButtonClick() {
                // The picker accepts any MIME type, numbers the selection and allows at most 6
                // items. Non-image picks are dropped later, when decoding fails in
                // onActivityResult.
                Matisse.from(ChatActivity.this)
                        .choose(MimeType.allOf())
                        .countable(true)
                        .maxSelectable(6)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .imageEngine(new PicassoEngine())
                        .forResult(imagePickerRequestCode);
            }
        });
    }
    /**
     * The images of a message, downloaded on the loader thread; the list is filled before show()
     * adds the message.
     */
    private List<Uri> fetch(final List<String> paths) {
        final List<Uri> uriList=new ArrayList<>();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                for (String firepath: paths){
                    // Each stored path is appended to the fixed host prefix. The loop runs on the
                    // loader thread while the returned list may already be held by a Message, and
                    // the queue order described on show() keeps it from being displayed before it
                    // is filled.
                    uriList.add(getBitmapFromURL("https://erp.backend.example".concat(firepath)));
                }
            }
        });
        return uriList;
    }

    /**
     * Adds the message on the main thread once the loader has fetched what came before it, so
     * messages keep their order.
     */
    private void show(final Message myMessage) {
        loader.execute(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatView.addMessage(myMessage);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The child listener is detached so no further Firebase callbacks reach a destroyed
        // activity.
        ref.limitToLast(100).removeEventListener(chatListener);
        // shutdownNow interrupts the running task and drops queued fetch and show tasks, so no
        // message is added to the view after destruction.
        loader.shutdownNow();
        super.onDestroy();
    }

    /**
     * Returns a content Uri for a cached JPEG copy of the remote image, keyed by the URL's file
     * name; on IOException, or data that is not an image, it falls back to the raw remote Uri.
     */
    public Uri getBitmapFromURL(String src) {
        try
            {
            URL url = new URL(DBase.route(src));
                // The cache entry is named after the last path segment of the URL. A later request
                // whose URL ends in the same file name reuses that file without downloading.
                File f = new File(getCacheDir(), FilenameUtils.getName(url.getPath()));
                if (!f.exists()) {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    // decodeStream returns null for non-image data.
                    if (myBitmap == null)
                        return Uri.parse(src);
                    FileOutputStream out = new FileOutputStream(f);
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                }
                // Reached both after a fresh download and when the cached file already exists.
                return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
            }
            catch (IOException e) {
            return Uri.parse(src);
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<File> fileList = new ArrayList<>();
        // The gallery branch runs only for an OK result. Each picked Uri is processed on its own,
        // so one failure skips only that item.
        if (requestCode == imagePickerRequestCode && resultCode == RESULT_OK) {
            mSelected = Matisse.obtainResult(data);
            for (Uri uri : mSelected) {
                try {
                    InputStream ims = getContentResolver().openInputStream(uri);
                    Matrix m = new Matrix();
                    int rotation = 0;
                    // ExifInterface(InputStream) needs API 24; older devices leave gallery images
                    // as they are.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        //GET THE ORIENTATION FROM THE IMAGE
                        ExifInterface exif = new ExifInterface(ims);
                        rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                    else rotation=ExifInterface.ORIENTATION_NORMAL;
                    // The stream is closed and reopened at 339 because ExifInterface has already
                    // consumed it, and decoding needs to start from the first byte.
                    ims.close();
                     // Only the three pure rotations change the matrix. Mirrored or transposed
                     // orientation values leave it as identity, so those images keep their stored
                     // pixel layout.
                     switch (rotation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                m.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                m.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                m.postRotate(270);
                                break;
                        }
                        ims = getContentResolver().openInputStream(uri);
                        Bitmap inbp = BitmapFactory.decodeStream(ims);
                        ims.close();
                        // A picked file that is not an image (a video, say) is left out.
                        if (inbp == null)
                            throw new FileNotFoundException(uri.toString());
                        // Applies the EXIF rotation with filtering. For 90 or 270 degrees the
                        // width and height swap before the ratio is taken below.
                        inbp = inbp.createBitmap(inbp, 0, 0, inbp.getWidth(), inbp.getHeight(), m, true);
                        int tw = inbp.getWidth();
                        int th = inbp.getHeight();
                        // The shorter side is capped at 720 and never enlarged, keeping the aspect
                        // ratio. For example, 1080x1920 gives ratio 0.5625, so tw=720 and
                        // th=round(720/0.5625)=1280; 4000x3000 gives ratio 1.333, so th=720 and
                        // tw=960; 500x500 stays 500x500.
                        float ratio = tw * 1.0f / th;
                        if (ratio < 1) {
                            tw = Math.min(inbp.getWidth(), 720);
                            th = Math.round(tw * 1.0f / ratio);
                        } else {
                            th = Math.min(inbp.getHeight(), 720);
                            tw = Math.round(th * ratio);
                        }
                        // createTempFile gives each image a unique name in the cache, so several
                        // picks in one batch do not overwrite each other.
                        File cacheFile = File.createTempFile("img", ".jpg", getCacheDir());
                    inbp = inbp.createScaledBitmap(inbp, tw, th, false);
                    FileOutputStream out = new FileOutputStream(cacheFile);
                    inbp.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                        fileList.add(cacheFile);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        } else if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                File file = new File(getCacheDir(), "MyPhoto.jpg");
                Matrix m = new Matrix();
                //GET THE ORIENTATION FROM THE IMAGE
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        m.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        m.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        m.postRotate(270);
                        break;
                }
                // Goes through the same rotate, cap-at-720 and JPEG-95 steps as a gallery image,
                // producing one temp file.
                Bitmap inbp = BitmapFactory.decodeFile(file.getAbsolutePath());
                // A file that is no image leaves nothing to send.
                if (inbp == null)
                    throw new FileNotFoundException(file.getPath());
                inbp = inbp.createBitmap(inbp, 0, 0, inbp.getWidth(), inbp.getHeight(), m, true);
                int tw = inbp.getWidth();
                int th = inbp.getHeight();
                float ratio = tw * 1.0f / th;
                if (ratio < 1) {
                    tw = Math.min(inbp.getWidth(), 720);
                    th = Math.round(tw * 1.0f / ratio);
                } else {
                    th = Math.min(inbp.getHeight(), 720);
                    tw = Math.round(th * ratio);
                }
                File cacheFile = File.createTempFile("img", ".jpg", getCacheDir());
                inbp = inbp.createScaledBitmap(inbp, tw, th, false);
                FileOutputStream out = new FileOutputStream(cacheFile);
                inbp.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.close();
                fileList.add(cacheFile);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Receives whatever fileList was built above. If the request code matches neither branch,
        // or the result was not OK, that list is empty.
        UploadManager.uploadFileFromFile(getApplicationContext(), fileList, new UploadManager.OnProgressMultiListener() {
            @Override
            public void onProgress(long percent) {
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onComplite(List<String> listUrl) {
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                // The image message has no text, and it carries the uploaded URL list as its
                // imageList. The child listener then renders it through fetch() as a single- or
                // multiple-image message.
                ModelMessage message = new ModelMessage();
                message.setDate(new Date().getTime());
                message.setIduser(user.getId());
                message.setImageList(listUrl);
                message.setNom(user.getNom());
                ref.push().setValue(message, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                    }
                });
            }

            @Override
            public void onFailed(Throwable t) {

            }
        });
    }
    /**
     * Binds the views used throughout the activity. The back arrow finishes the activity, and the
     * title is "INFO FLASH" for a broadcast thread or "ACTIVEUR" otherwise.
     */
    private void initView() {
        chatView = findViewById(R.id.chatView);
        toolbar = findViewById(R.id.toolbar_chat);
        stateView = findViewById(R.id.chat_stateview);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (modelNotif.getIccid().equals("Nouveau message"))
        toolbar.setTitle("INFO FLASH");
        else
        toolbar.setTitle("ACTIVEUR");

        toolbar.setTitleTextColor(Color.WHITE);
        Window window = this.getWindow();
        // The flag makes the window draw the status bar background, which is needed for the
        // setStatusBarColor call below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryBlueDrak));
    }
    /**
     * Formats epoch milliseconds with the device's default time zone and locale. For example, 0
     * with "dd/MM/yyyy" gives "01/01/1970" in UTC; month names from "dd MMM yyyy HH:mm" follow the
     * locale.
     */
    public String getTime(long millis,String format){
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        DateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(cal.getTime());
    }
}
