/*
 * Robolectric tests of UploadManager against a BackOffice server started for each test. start()
 * puts the server's address in the orange.server property, and stop() shuts the server and clears
 * that property. The three tests cover a batch of files, a reply that is not the server's, and a
 * link the server fetches itself. Each test waits until its listener has added to a list it owns.
 */
package com.zentatix.orange.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOffice server;

    @Before
    public void start() {
        server = BackOffice.start();
        System.setProperty("orange.server", server.url());
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the property keeps later test classes from reaching this stopped server.
        System.clearProperty("orange.server");
    }

    @Test
    public void severalFilesGoUpInARowAndGiveTheirUrlsInOrder() throws Exception {
        List<File> files = new ArrayList<>();
        for (String name : new String[]{"recto.jpg", "contrat.jpg", "rio.jpg"}) {
            File f = folder.newFile(name);
            // The sizes differ per file: files.size() grows as files are added, giving 300, 301
            // and 302 bytes.
            Files.write(f.toPath(), new byte[300 + files.size()]);
            files.add(f);
        }
        final List<String> urls = new ArrayList<>();
        final List<Long> progress = new ArrayList<>();
        // All three files go in one call, and onComplite receives the full list of URLs at once.
        UploadManager.uploadFileFromFile(RuntimeEnvironment.getApplication(), files, new UploadManager.OnProgressMultiListener() {
            @Override
            public void onProgress(long percent) {
                progress.add(percent);
            }

            @Override
            public void onComplite(List<String> listUrl) {
                urls.addAll(listUrl);
            }

            @Override
            public void onFailed(Throwable error) {
            }
        });
        // Only onComplite fills urls, so a non-empty list marks the end of the whole batch.
        Await.until(() -> !urls.isEmpty());

        assertEquals(3, urls.size());
        for (int i = 0; i < 3; i++)
            assertTrue(urls.get(i), urls.get(i).matches("/web/upload/\\d+/" + files.get(i).getName()));
        // At least one progress report per file is required, without fixing how many.
        assertTrue(progress.size() >= 3);
    }

    @Test
    public void aReplyThatIsNotTheServersReachesOnFailed() throws Exception {
        // The reply set here is not the server's, so the upload must end in onFailed; any error
        // ends the wait.
        AppCase.replying("<html>Erreur</html>", 0);
        final List<Throwable> failed = new ArrayList<>();
        UploadManager.uploadFileFromFile(RuntimeEnvironment.getApplication(), List.of(folder.newFile("recto.jpg")), new UploadManager.OnProgressMultiListener() {
            @Override
            public void onProgress(long percent) {
            }

            @Override
            public void onComplite(List<String> listUrl) {
            }

            @Override
            public void onFailed(Throwable error) {
                failed.add(error);
            }
        });
        Await.until(() -> !failed.isEmpty());
    }

    @Test
    public void aLinkedFileIsFetchedByTheServerAndServedBackAtItsUrl() throws Exception {
        // The é makes the content non-ASCII, so the byte comparison below also catches a change of
        // encoding on the way.
        final byte[] contract = "contrat signé".getBytes("UTF-8");
        File file = folder.newFile("contrat.pdf");
        Files.write(file.toPath(), contract);
        final List<String> urls = new ArrayList<>();
        UploadManager.OnUploadComplitListener listener = new UploadManager.OnUploadComplitListener() {
            @Override
            public void onComplite(String url) {
                urls.add(url);
            }

            @Override
            public void onFailed(Throwable error) {
            }
        };
        UploadManager.uploadFileFromFile(RuntimeEnvironment.getApplication(), file, listener);
        Await.until(() -> !urls.isEmpty());
        // the link is one of the server's own files
        UploadManager.uploadFileFromLink(RuntimeEnvironment.getApplication(), server.url() + urls.get(0), listener);
        Await.until(() -> urls.size() == 2);
        try (InputStream in = new URL(server.url() + urls.get(1)).openStream()) {
            // Reading the second URL back must give exactly the bytes written at the start.
            assertArrayEquals(contract, in.readAllBytes());
        }
        // A URL different from the first shows that a second file was stored.
        assertNotEquals(urls.get(0), urls.get(1));
    }
}
