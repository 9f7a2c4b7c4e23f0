/*
 * Robolectric tests that drive MainActivity through an ActivityController and observe it only
 * through shadows: the WebView's last evaluated script and callback, the paused main looper's
 * clock, DownloadManager requests and toasts. Every test calls start first, which fills the shared
 * controller used later for pause and newIntent. A page load is simulated by calling the WebView
 * client's onPageFinished by hand and then draining the main looper. Loader timings are reached by
 * advancing the looper clock, and back-press outcomes by answering the evaluated script's callback
 * directly.
 */
package net.soldaza.patrimoine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Back presses must evaluate exactly this text; the tests answer its callback with
     * JSON-encoded results such as "\"1\"", so it must match character for character.
     */
    private static final String SCRIPT = "(window.serenityBack && window.serenityBack()) ? '1' : '0'";

    /**
     * Set only by start, so a test that calls pause or newIntent must call start before it.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume, so the bridge exists and the activity counts as
        // in the foreground before any assertion.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    private static void pageLoaded(MainActivity activity) {
        WebView view = activity.getBridge().getWebView();
        // Robolectric's WebView loads nothing, so the client's callback is invoked directly with
        // the bridge's origin, and idle() then runs work posted to the main looper.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://localhost/");
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The bridge hosts the WebView under the content view, with the plugin; inForeground follows.
    @Test
    public void startsInItsHost() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        WebView view = activity.getBridge().getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView sits in the bridge's FrameLayout, and that layout sits in the content view.
        assertSame(content, view.getParent().getParent());
        assertTrue(activity.getBridge().getPlugin("SerenityNative") instanceof SerenityNativePlugin);
        // inForeground is static, so these checks read state set by resume and cleared by pause,
        // not a field of this instance.
        assertTrue(MainActivity.inForeground);
        controller.pause();
        assertFalse(MainActivity.inForeground);
    }

    @Test
    public void cleanNameMakesAFileName() {
        assertEquals("a_b_c_d_e_f_g_h_i_j", SerenityNativePlugin.cleanName("a/b\\c:d*e?f\"g<h>i|j"));
        assertEquals("rapport_1.pdf", SerenityNativePlugin.cleanName("  rapport\n1.pdf \t"));
        assertEquals("document", SerenityNativePlugin.cleanName(".."));
        assertEquals("document", SerenityNativePlugin.cleanName(null));
    }

    // The launch route waits for the page, then a new intent applies at once.
    @Test
    public void routesLinksOnceThePageHasLoaded() {
        MainActivity activity = start(link("https://app.company.example/app#docs/a b?x=1"));
        // Null shows the launch route is held until the first page load.
        assertNull(webView(activity).getLastEvaluatedJavascript());
        pageLoaded(activity);
        // The space, "?" and "=" are dropped from the fragment, and "/" appears as "\/" inside the
        // quoted string literal.
        assertEquals("location.hash=\"#docs\\/abx1\";", webView(activity).getLastEvaluatedJavascript());

        activity.getBridge().getWebView().evaluateJavascript("marker", null);
        // A second load leaves "marker" as the last script, so the held route is applied on the
        // first load only.
        pageLoaded(activity);
        assertEquals("marker", webView(activity).getLastEvaluatedJavascript());
        controller.newIntent(new Intent().putExtra("hash", "#profile"));
        // After a load, a new intent's route is evaluated at once, with no further page load.
        assertEquals("location.hash=\"#profile\";", webView(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void newIntentBeforeLoadReplacesTheWaitingRoute() {
        MainActivity activity = start(link("https://app.company.example/#docs"));
        // A second route before the first load takes the place of the waiting one, so only
        // "#profile" runs afterwards.
        controller.newIntent(new Intent().putExtra("hash", "#profile"));
        assertNull(webView(activity).getLastEvaluatedJavascript());
        pageLoaded(activity);
        assertEquals("location.hash=\"#profile\";", webView(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void hashFromKeepsOnlyRoutesOfTheHost() {
        assertNull(MainActivity.hashFrom(link("https://other.example/#docs")));
        // The host compares case-insensitively, and a link with no fragment gives "#dashboard".
        assertEquals("#dashboard", MainActivity.hashFrom(link("https://APP.company.example/app")));
        assertNull(MainActivity.hashFrom(new Intent().putExtra("hash", "#?!")));
        assertNull(MainActivity.hashFrom(new Intent().putExtra("hash", "docs")));
        // An empty "hash" extra falls back to the link's own fragment.
        assertEquals("#docs", MainActivity.hashFrom(link("https://app.company.example/#docs").putExtra("hash", "")));
        assertNull(MainActivity.hashFrom(null));
    }

    private static FrameLayout overlay(MainActivity activity) {
        ViewGroup root = (ViewGroup) activity.getBridge().getWebView().getParent();
        // The loader counts as shown only while the WebView's parent has more than one child; its
        // last child is the overlay.
        return root.getChildCount() > 1 ? (FrameLayout) root.getChildAt(root.getChildCount() - 1) : null;
    }

    private static void advance(long seconds) {
        // Time advanced by successive calls adds up, so advance(43) then advance(2) reaches 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Overlay with the logo, slow-connection text at 12 s, faded and removed on the first page load.
    @Test
    public void loaderShowsThenGoesOnPageLoad() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        FrameLayout loader = overlay(activity);
        assertNotNull(loader);
        ViewGroup col = (ViewGroup) loader.getChildAt(0);
        ImageView logo = (ImageView) col.getChildAt(0);
        // This checks that the logo drawable was built from that resource, not merely that an
        // image is present.
        assertEquals(R.drawable.loader_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        TextView status = (TextView) col.getChildAt(col.getChildCount() - 1);
        assertEquals("Ouverture de votre patrimoine…", status.getText().toString());
        advance(12);
        assertEquals("Connexion lente, merci de patienter…", status.getText().toString());
        pageLoaded(activity);
        // One more second lets the fade finish and the removal run.
        advance(1);
        assertNull(overlay(activity));
    }

    @Test
    public void loaderGoesAfter45SecondsWithoutAPageLoad() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        advance(43);
        assertNotNull(overlay(activity));
        advance(2);
        assertNull(overlay(activity));
    }

    private static void download(MainActivity activity, String url, String disposition) {
        // The arguments are URL, user agent, content disposition, MIME type and length; the tests
        // check that the user agent passes into the request headers.
        webView(activity).getDownloadListener().onDownloadStart(url, "TestAgent/1", disposition, "application/pdf", 10);
    }

    private static ShadowDownloadManager downloads(MainActivity activity) {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    // The request carries the session cookie and goes to Downloads/Acme/<name>.
    @Test
    public void downloadsGoToDownloadManagerWithTheSession() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        String url = "https://app.company.example/files/42";
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The filename* value is percent-decoded, so "%20" becomes a space in the title and the
        // destination.
        download(activity, url, "attachment; filename*=UTF-8''rapport%20final.pdf");
        assertEquals(1, downloads(activity).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(activity).getRequest(0));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1")));
        assertEquals("rapport final.pdf", request.getTitle().toString());
        assertEquals("Acme", request.getDescription().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/Acme/rapport final.pdf"));
        assertEquals("Téléchargement de « rapport final.pdf »… (voir les notifications)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsSkipBlobsAndReportRefusedUrls() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        download(activity, "blob:https://app.company.example/1", null);
        // A blob URL is ignored without any toast.
        assertEquals(0, ShadowToast.shownToastCount());
        download(activity, "ftp://app.company.example/a.pdf", null);
        // An ftp URL produces no request, only an error toast.
        assertEquals(0, downloads(activity).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Téléchargement impossible : "));
    }

    @Test
    public void fileNamePrefersUtf8NameAndCleansIt() {
        // The charset label matches case-insensitively, and "%2F" decodes to "/", which cleanName
        // then turns into "_".
        assertEquals("a_b.pdf", MainActivity.fileName("https://x.example/f", "attachment; filename*=utf-8''a%2Fb.pdf; x=1", null));
        // An invalid escape such as "%zz" makes the name fall back to the URL's last path segment.
        assertEquals("report.pdf", MainActivity.fileName("https://x.example/report.pdf", "attachment; filename*=UTF-8''%zz", "application/pdf"));
    }

    // The page first, then WebView history, then the task goes to the back.
    @Test
    public void backGoesToThePageThenHistoryThenBackground() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        ShadowWebView view = webView(activity);

        activity.onBackPressed();
        assertEquals(SCRIPT, view.getLastEvaluatedJavascript());
        // "1" means the page handled the press, so there is no goBack and no move to the
        // background.
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertEquals(0, view.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        view.setCanGoBack(true);
        activity.onBackPressed();
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        // "0" with history available gives exactly one goBack.
        assertEquals(1, view.getGoBackInvocations());

        view.setCanGoBack(false);
        activity.onBackPressed();
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, view.getGoBackInvocations());
        // A "null" result with no history moves the task to the back instead of going back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The activity is kept rather than finished.
        assertFalse(activity.isFinishing());
    }
}
