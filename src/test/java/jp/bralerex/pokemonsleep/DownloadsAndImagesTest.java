/*
 * Robolectric tests of two helpers. The PSHttpRequest download queue runs against a loopback
 * MockWebServer whose dispatcher counts requests per path and the most that overlap. SaveImage
 * results are read back from the MediaStore image collection. PSHttpRequest keeps its queue and
 * counters in static state, so tearDown calls Terminate after every test before shutting the
 * server down. Each download test polls awaitFinish until every queued file has finished, then
 * checks counts, error URLs, file contents and per-path request counts.
 */
package jp.bralerex.pokemonsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jp.bralerex.pokemonsleep.pshttprequest.PSHttpRequest;
import jp.bralerex.pokemonsleep.savescreenshot.SaveImage;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsAndImagesTest {
    private Activity activity;
    private MockWebServer server;
    /**
     * Requests per path, counted before the auth check, so retries and 401 answers are included.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Highest value inFlight has reached, used to check how many downloads the queue runs at once.
     */
    private final AtomicInteger mostInFlight = new AtomicInteger();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() throws Exception {
        PSHttpRequest.Terminate();
        if (server != null) {
            server.shutdown();
        }
    }

    /** A server on this machine's loopback: three files, one that always fails with 500, one forbidden. */
    private void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                requests.computeIfAbsent(request.getPath(), path -> new AtomicInteger()).incrementAndGet();
                // Raises mostInFlight to the current overlap; the 50 ms sleep keeps concurrent
                // requests overlapping long enough to be seen.
                mostInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
                Thread.sleep(50);
                inFlight.decrementAndGet();
                // Every request must carry the Basic credentials that SetAuth sets; anything else
                // gets 401.
                if (!Credentials.basic("sleeper", "secret").equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                switch (request.getPath()) {
                    case "/broken.bin":
                        return new MockResponse().setResponseCode(500);
                    case "/forbidden.bin":
                        return new MockResponse().setResponseCode(403);
                    default:
                        return new MockResponse().setBody("data of " + request.getPath());
                }
            }
        });
        // Port 0 lets the system pick a free port, which server.url then uses in each URL.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
    }

    @Test
    public void downloadsEachFileRetryingFailuresExceptForbidden() throws Exception {
        startServer();
        File dir = new File(activity.getFilesDir(), "downloads");
        PSHttpRequest.SetLogFlag(false);
        // Logging is off while Setup runs, so no PSHttpRequest log lines are expected until
        // SetLogFlag(true); Setup must also create the downloads directory.
        assertTrue(PSHttpRequest.Setup(activity, dir.getPath(), 2, 5, 1));
        assertTrue(dir.isDirectory());
        assertTrue(ShadowLog.getLogsForTag("PSHttpRequest").isEmpty());
        PSHttpRequest.SetLogFlag(true);
        PSHttpRequest.SetAuth("sleeper", "secret");
        for (String name : new String[] {"a.bin", "b.bin", "c.bin", "broken.bin", "forbidden.bin"}) {
            PSHttpRequest.AddUrlAndDest(server.url("/" + name).toString(), name);
        }

        PSHttpRequest.StartRequest();
        awaitFinish();

        assertEquals(5, PSHttpRequest.GetAllCount());
        assertEquals(5, PSHttpRequest.GetFinishCount());
        assertEquals(2, PSHttpRequest.GetErrorCount());
        // GetErrorURLs joins the failed URLs with commas; comparing as sets ignores the order in
        // which they failed.
        assertEquals(Set.of(server.url("/broken.bin").toString(), server.url("/forbidden.bin").toString()),
                new HashSet<>(Arrays.asList(PSHttpRequest.GetErrorURLs().split(","))));
        // 0.6 matches the 3 files that succeeded out of 5.
        assertEquals(0.6f, PSHttpRequest.GetProgress(), 0.001f);
        assertEquals("data of /b.bin", new String(Files.readAllBytes(new File(dir, "b.bin").toPath())));
        assertTrue(PSHttpRequest.CheckHasFile("c.bin"));
        assertFalse(PSHttpRequest.CheckHasFile("forbidden.bin"));
        // A 500 is requested twice in all while a 403 is not retried, and with the Setup arguments
        // 2, 5 and 1 no more than two requests overlap.
        assertEquals(2, requests.get("/broken.bin").get());
        assertEquals(1, requests.get("/forbidden.bin").get());
        assertTrue(mostInFlight.get() <= 2);
        assertFalse(ShadowLog.getLogsForTag("PSHttpRequest").isEmpty());
    }

    private static void awaitFinish() throws InterruptedException {
        // Twenty seconds in nanoseconds; on timeout the loop just ends and the assertions that
        // follow fail.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (PSHttpRequest.GetFinishCount() < PSHttpRequest.GetAllCount() && System.nanoTime() < deadline) {
            // Idling the main looper lets work posted there run while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aForbiddenFileFreesItsSlotForTheNext() throws Exception {
        startServer();
        // With one slot, b.bin can only finish if the forbidden request releases its slot; adding
        // two files after StartRequest also checks that a running queue picks up new entries.
        assertTrue(PSHttpRequest.Setup(activity, new File(activity.getFilesDir(), "downloads").getPath(), 1, 5, 1));
        PSHttpRequest.SetAuth("sleeper", "secret");
        PSHttpRequest.AddUrlAndDest(server.url("/forbidden.bin").toString(), "forbidden.bin");
        PSHttpRequest.StartRequest();
        PSHttpRequest.AddUrlAndDest(server.url("/a.bin").toString(), "a.bin");
        PSHttpRequest.AddUrlAndDest(server.url("/b.bin").toString(), "b.bin");
        awaitFinish();

        assertEquals(3, PSHttpRequest.GetFinishCount());
        assertEquals(1, PSHttpRequest.GetErrorCount());
        assertTrue(PSHttpRequest.CheckHasFile("b.bin"));
    }

    private static byte[] png() {
        // A 6 by 4 solid-colour bitmap, so the stored image's size can be checked after saving.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The picture rows as "name,type,type of the stored bytes,path,pending", and the stored image of the last row. */
    private List<String> pictures(Bitmap[] lastImage) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        List<String> rows = new java.util.ArrayList<>();
        try (Cursor cursor = resolver.query(collection, new String[] {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(collection, cursor.getString(0)))) {
                    byte[] stored = in.readAllBytes();
                    // Overwritten for each row, so after the loop it holds the last row's image.
                    lastImage[0] = BitmapFactory.decodeByteArray(stored, 0, stored.length);
                    rows.add(cursor.getString(1) + "," + cursor.getString(2) + ","
                            + URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(stored)) + ","
                            + cursor.getString(3) + "," + cursor.getInt(4));
                }
            }
        }
        return rows;
    }

    @Test
    public void savesImagesIntoThePictureCollection() throws Exception {
        Bitmap[] image = new Bitmap[1];
        SaveImage.Save(png(), "night", "Album");
        // Save stores the PNG input as night.jpg with JPEG data, published (IS_PENDING 0) under
        // Pictures/PokemonSleep/.
        assertEquals(List.of("night.jpg,image/jpeg,image/jpeg,Pictures/PokemonSleep/,0"), pictures(image));
        assertEquals(6, image[0].getWidth());

        File source = new File(activity.getFilesDir(), "downloaded.png");
        Files.write(source.toPath(), png());
        SaveImage.SaveWithSourceImagePath(source.getPath(), "morning", "Album");
        SaveImage.SaveWithSourceImagePath(new File(activity.getFilesDir(), "missing.png").getPath(), "missing", "Album");
        // Robolectric's BitmapFactory otherwise decodes any bytes; turning that off makes the text
        // file fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notAnImage = new File(activity.getFilesDir(), "truncated.png");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        SaveImage.SaveWithSourceImagePath(notAnImage.getPath(), "truncated", "Album");
        // The missing and undecodable sources add no rows, while morning.png keeps its PNG type
        // and bytes.
        assertEquals(List.of("night.jpg,image/jpeg,image/jpeg,Pictures/PokemonSleep/,0",
                "morning.png,image/png,image/png,Pictures/PokemonSleep/,0"), pictures(image));
        // The last row is morning.png, whose 6 by 4 bitmap gives height 4.
        assertEquals(4, image[0].getHeight());
        // One message per call, in call order: End for the two saved images, Error for the missing
        // file and the undecodable one.
        assertEquals(List.of("Album.OnCompletetion(End)", "Album.OnCompletetion(End)", "Album.OnCompletetion(Error)",
                "Album.OnCompletetion(Error)"), UnityMessages.all());
    }
}
