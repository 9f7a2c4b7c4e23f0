/*
 * Hosts the Capacitor web app and adds native behaviour around it: deep-link routing, a loading
 * overlay, file downloads and back-button handling. Routes come from the launch Intent in onCreate
 * or later through onNewIntent, and hashFrom filters them. A route is either pushed into the page
 * through goTo or held in pendingHash until the bridge reports onPageLoaded, which sets pageReady.
 * The same page-loaded event fades out the overlay built by showLoader, with a 45-second timer as
 * a fallback. Downloads from the WebView go to DownloadManager with the page's cookies and a name
 * chosen by fileName.
 */
package net.soldaza.patrimoine;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Extends Capacitor's BridgeActivity, whose onCreate sets up the bridge and WebView that every
 * method here reaches through getBridge().
 */
public class MainActivity extends BridgeActivity {

    /**
     * Only links whose host matches this value, ignoring case, have their fragment turned into a
     * route in hashFrom.
     */
    static final String HOST = "app.company.example";
    /** Vrai tant que l'appli est au premier plan. */
    static volatile boolean inForeground = false;

    /**
     * The flag is set on resume and cleared on pause; being static and volatile, it can be read
     * from other threads without an activity instance and still show the latest write.
     */
    @Override
    public void onResume() { super.onResume(); inForeground = true; }

    @Override
    public void onPause() { super.onPause(); inForeground = false; }

    /**
     * Becomes true on the first onPageLoaded and is never reset, so intents arriving afterwards
     * are applied at once.
     */
    private boolean pageReady = false;
    /**
     * Holds at most one waiting route, so a newer intent before load replaces an older one.
     */
    private String pendingHash = null;

    // Nouvel Intent (lien ou notification) : route interne à appliquer.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null result means the intent carries no usable route, and the current page is left
        // untouched.
        String hash = hashFrom(intent);
        if (hash == null) return;
        if (pageReady) {
            goTo(hash);
        } else {
            pendingHash = hash; // appliqué dès que la page est chargée
        }
    }

    /** Extrait le hash (#...) de l'Intent : extra « hash », ou fragment d'un lien vers l'hôte. */
    static String hashFrom(Intent intent) {
        if (intent == null) return null;
        String hash = intent.getStringExtra("hash");
        Uri data = intent.getData();
        // The link is consulted only when the extra is absent or empty, so a non-empty extra
        // without a leading # ends in null. A link to the host with no fragment opens #dashboard.
        if ((hash == null || hash.isEmpty()) && data != null && HOST.equalsIgnoreCase(data.getHost())) {
            String frag = data.getEncodedFragment();
            hash = (frag == null || frag.isEmpty()) ? "#dashboard" : "#" + frag;
        }
        if (hash == null || !hash.startsWith("#")) return null;
        // Sanitisation : n'autorise que les caractères sûrs d'une route interne.
        String safe = hash.replaceAll("[^#A-Za-z0-9/_-]", "");
        // Everything but letters, digits, #, /, _ and - has been stripped, so "#docs/a b?x=1"
        // becomes "#docs/abx1". A result of just "#" is rejected.
        return safe.length() > 1 ? safe : null;
    }

    private void goTo(String hash) {
        // Without a bridge or WebView there is nowhere to run the script, so the route is dropped.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // JSONObject.quote wraps the hash in double quotes with JSON escaping, giving a valid
        // JavaScript string literal for the assignment.
        getBridge().getWebView().evaluateJavascript("location.hash=" + JSONObject.quote(hash) + ";", null);
    }

    private FrameLayout loader;
    private TextView loaderStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugin natif maison — à enregistrer AVANT super.onCreate().
        registerPlugin(SerenityNativePlugin.class);
        super.onCreate(savedInstanceState);
        // When the bridge or its WebView is missing, the activity runs without routing, loader,
        // downloads or the custom back handling.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebView webView = getBridge().getWebView();

        // Si l'appli a été ouverte via un lien app/notification, mémoriser la route et l'appliquer
        // dès que l'interface a fini de se charger.
        pendingHash = hashFrom(getIntent());
        // Page-load callbacks are moved to the UI thread, where onNewIntent also reads and writes
        // pageReady and pendingHash.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override public void onPageLoaded(WebView view) {
                runOnUiThread(() -> {
                    pageReady = true;
                    // The field is cleared before goTo so a later page load does not replay the
                    // same route.
                    if (pendingHash != null) { String h = pendingHash; pendingHash = null; goTo(h); }
                });
            }
        });

        // Écran de chargement animé (logo qui pulse + anneaux de points dorés).
        showLoader(webView);

        // Téléchargements : le WebView seul ne les gère pas. Ici, l'app télécharge l'URL
        // authentifiée via DownloadManager (en lui passant les cookies de session).
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                startDownload(url, userAgent, contentDisposition, mimeType));

        // Bouton « retour » : d'abord le window.serenityBack() de l'appli web, puis l'historique
        // du WebView, et enfin l'appli passe en fond.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                webView.evaluateJavascript(
                    "(window.serenityBack && window.serenityBack()) ? '1' : '0'",
                    value -> {
                        // evaluateJavascript delivers the result JSON-encoded, so the string '1'
                        // arrives with its double quotes. Any other value falls back to WebView
                        // history, then sends the task to the back instead of finishing the
                        // activity.
                        if ("\"1\"".equals(value)) return; // l'appli a géré le retour elle-même
                        if (webView.canGoBack()) webView.goBack();
                        else moveTaskToBack(true); // sinon : l'app passe en fond
                    });
            }
        });
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating; at a density of 2.0, dp(9)
     * gives 18.
     */
    private int dp(float dp) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()); }

    /** Écran de chargement : logo qui pulse + status + anneaux de 3 points, posé au-dessus du WebView. */
    private void showLoader(WebView webView) {
        // The overlay is added as a sibling above the WebView. Without a ViewGroup parent no
        // loader is created and loader stays null, which makes hideLoader do nothing.
        if (!(webView.getParent() instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) webView.getParent();

        loader = new FrameLayout(this);
        loader.setBackgroundColor(Color.WHITE);
        loader.setClickable(true); // bloque les toucher sur la page le temps du chargement

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // Logo : pulse léger (scale + opacité).
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.loader_logo);
        col.addView(logo, new LinearLayout.LayoutParams(dp(260), dp(130)));
        // Scale goes from 1 to 1.04 and alpha from 0.82 to 1 over 900 ms, then reverses, so a full
        // pulse lasts 1.8 s and repeats indefinitely.
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(logo,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.04f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.04f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.82f, 1f));
        pulse.setDuration(900);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.start();

        // Accroche d'accueil (masquée).
        TextView tagline = new TextView(this);
        tagline.setText("acme");
        tagline.setTextColor(Color.parseColor("#1C4E9D"));
        tagline.setVisibility(View.GONE);
        tagline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        tagline.setGravity(Gravity.CENTER);
        col.addView(tagline);

        // Sous-titre sous l'accroche.
        TextView eyebrow = new TextView(this);
        eyebrow.setText("PATRIMOINE & DOCUMENTS");
        eyebrow.setTextColor(Color.parseColor("#1C4E9D"));
        eyebrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        eyebrow.setLetterSpacing(0.25f);
        eyebrow.setGravity(Gravity.CENTER);
        col.addView(eyebrow);

        // Anneau de chargement : trois points dorés (#c9ab30) qui s'allument en cascade (décalés d'une phase).
        LinearLayout ring = new LinearLayout(this);
        ring.setOrientation(LinearLayout.HORIZONTAL);
        ring.setGravity(Gravity.CENTER);
        for (int i = 0; i < 3; i++) {
            View dot = new View(this);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(Color.parseColor("#c9ab30"));
            dot.setBackground(gd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(9), dp(9));
            lp.setMargins(dp(5), 0, dp(5), 0);
            ring.addView(dot, lp);
            ObjectAnimator blink = ObjectAnimator.ofFloat(dot, View.ALPHA, 0.2f, 1f);
            blink.setDuration(520);
            // Start delays of 0, 170 and 340 ms offset the three dots so they brighten one after
            // another within each 520 ms fade.
            blink.setStartDelay(i * 170L);
            blink.setRepeatCount(ObjectAnimator.INFINITE);
            blink.setRepeatMode(ObjectAnimator.REVERSE);
            blink.start();
        }
        LinearLayout.LayoutParams ringLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ringLp.topMargin = dp(36);
        ringLp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(ring, ringLp);

        // Texte de patience (remplacé au bout d'un délai par « connexion lente »).
        loaderStatus = new TextView(this);
        loaderStatus.setText("Ouverture de votre patrimoine…");
        loaderStatus.setTextColor(Color.parseColor("#5A6B85"));
        loaderStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        loaderStatus.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stLp.topMargin = dp(16);
        col.addView(loaderStatus, stLp);

        loader.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added last to the WebView's parent with full-size params, so it draws over the WebView
        // and covers it.
        root.addView(loader, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Connexion lente → message rassurant ; garde-fou : on enlève quoi qu'il arrive au bout de 45 s.
        Handler h = new Handler(Looper.getMainLooper());
        // The runnable checks loaderStatus because hideLoader nulls it; once the loader is gone,
        // the slow-connection text is not set.
        h.postDelayed(() -> { if (loaderStatus != null) loaderStatus.setText("Connexion lente, merci de patienter…"); }, 12000);
        // The 45 s fallback may run after a page load has already hidden the loader, in which case
        // hideLoader returns early.
        h.postDelayed(() -> hideLoader(), 45000);

        // This page-loaded listener is separate from the routing one in onCreate. Each page load
        // calls hideLoader, which acts only the first time.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override public void onPageLoaded(WebView view) { runOnUiThread(MainActivity.this::hideLoader); }
        });
    }

    private void hideLoader() {
        if (loader == null) return;
        final FrameLayout fading = loader;
        // Fields are cleared before the fade so repeated calls do not animate the same view twice.
        // The local copy keeps the view reachable until the 380 ms fade ends and it is removed
        // from its parent.
        loader = null;
        loaderStatus = null;
        fading.animate().alpha(0f).setDuration(380).withEndAction(() -> {
            if (fading.getParent() instanceof ViewGroup) ((ViewGroup) fading.getParent()).removeView(fading);
        }).start();
    }

    /** Télécharge une URL (authentifiée par la session web) via DownloadManager. */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            // Les URL blob:/data: ne sont pas téléchargeables via DownloadManager.
            if (url == null || url.startsWith("blob:") || url.startsWith("data:")) return;

            String fileName = fileName(url, contentDisposition, mimeType);

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // Réutilise les cookies de session du WebView pour accéder aux fichiers protégés.
            String cookie = CookieManager.getInstance().getCookie(url);
            // The cookie string that the WebView stores for this URL is sent as is, so the
            // download uses the same session as the page.
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null) req.setMimeType(mimeType);

            req.setTitle(fileName);
            req.setDescription("Acme");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From Android 10 (API 29), files go to the shared Downloads folder inside a
            // subfolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Acme/" + fileName);
            } else {
                // Android 9 et moins : espace propre à l'appli.
                req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
            }

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // enqueue only queues the request; progress and completion show as a system
            // notification, which the toast points to.
            dm.enqueue(req);
            Toast.makeText(this, "Téléchargement de « " + fileName + " »… (voir les notifications)", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // DownloadManager.Request rejects URIs that are not HTTP or HTTPS with
            // IllegalArgumentException. That and any other failure here ends as a toast with the
            // exception message instead of a crash.
            Toast.makeText(this, "Téléchargement impossible : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Nom de fichier depuis Content-Disposition (filename* UTF-8 prioritaire) ou l'URL. */
    static String fileName(String url, String contentDisposition, String mimeType) {
        String name = null;
        if (contentDisposition != null) {
            // Matched case-insensitively, with the value running up to the next semicolon. For
            // example, "attachment; filename*=UTF-8''rapport%20final.pdf" yields
            // "rapport%20final.pdf", which decodes to "rapport final.pdf"; URLDecoder also turns +
            // into a space.
            Matcher utf8 = Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE).matcher(contentDisposition);
            if (utf8.find()) {
                // A malformed percent sequence throws and is ignored, leaving name null so the
                // fallback below runs.
                try { name = URLDecoder.decode(utf8.group(1).trim(), "UTF-8"); } catch (Exception ignore) {}
            }
        }
        if (name == null || name.isEmpty()) {
            // URLUtil.guessFileName derives a name from the plain filename parameter, the URL path
            // or the MIME type.
            name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        }
        // The result goes through the plugin's cleanName before it is used as the download title
        // and destination.
        return SerenityNativePlugin.cleanName(name);
    }
}
