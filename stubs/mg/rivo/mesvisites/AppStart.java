/*
 * The app's start here, where Robolectric stands for the Android device: starts the download
 * hosts' stand-in (StubServer) on the folder named by -Dstub.files (default stubs/files), then
 * starts MainActivity as the launcher would, and prints what its started screen holds: the page
 * it loaded, the page's sections, the bridge, and what the bridge gives the page at its start.
 * Run by the README's start command; surefire's own test run leaves it out (its name ends in
 * neither Test nor Tests).
 */
package mg.rivo.mesvisites;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        File files = new File(System.getProperty("stub.files", "stubs/files"));
        StubServer.start(files);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.WORK.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf(activity.web);
        MainActivity.Bridge bridge = (MainActivity.Bridge) web.getJavascriptInterface("Android");
        String page;
        try (InputStream input = activity.getAssets().open("index.html")) {
            page = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("== " + activity.getTitle() + " (" + activity.getPackageName() + ") ==");
        System.out.println("Page: " + web.getLastLoadedUrl() + ", bridge \"Android\": " + (bridge != null));
        Matcher heading = Pattern.compile("<h[12]>([^<]+)</h[12]>").matcher(page);
        while (heading.find()) System.out.println("  - " + heading.group(1));
        System.out.println("Start: " + bridge.pending());
        System.out.println("Data: " + bridge.load());
        System.out.println("Documents: " + bridge.publications());
        System.out.println("Videos: " + bridge.videos());
        System.out.println("Downloads: " + bridge.downloads());
        System.out.println("Download hosts: " + StubServer.CATALOGUE_HOST + ", " + StubServer.FILE_HOST
                + " -> 127.0.0.1:443, files from " + files.getAbsolutePath());
    }
}
