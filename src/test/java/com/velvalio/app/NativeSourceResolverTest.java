/*
 * Drives NativeSourceResolver through MainActivity and checks the sources JSON it finally shows.
 * Each loaded page is one step: fake intercepted requests, fire onPageFinished, read the key and
 * step number from the evaluated collect script, then post a payload back through the registered
 * bridge. The fields hold the current activity and the resolver's WebView, so launch must run
 * before any other helper. result then idles past the overall timeout and parses the text on
 * screen.
 */
package com.velvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's WebView loads nothing and runs no script, so each test plays the page's part as a
 * browser would: media requests, the page-finish event, then the collect script's bridge post.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSourceResolverTest {

    private Activity activity;
    private WebView webView;

    /**
     * Season 1 and episode 2 are fixed here. The resolver's WebView is the content frame's second
     * child, after MainActivity's TextView.
     */
    private void launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .setData(Uri.parse(url)).putExtra("title", "X").putExtra("season", 1).putExtra("episode", 2);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = (WebView) content().getChildAt(1);
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Posted work, including the resolver's timers, runs only as this advances the main looper's
     * clock.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Requests the given media, finishes the page and waits for the collect script to run. */
    private void load(String... requests) {
        for (String url : requests) {
            // Every call on the proxy returns the parsed Uri, so the proxy stands in for getUrl
            // only.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
            // The resolver's own WebViewClient is called directly, as a WebView would call it for
            // each subresource it fetches.
            shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, lastLoaded());
        // This leaves time for the resolver to evaluate the collect script after the page
        // finishes, so getLastEvaluatedJavascript then holds that script.
        idle(3_300);
    }

    private String script(String pattern) {
        // Fails the test if the last evaluated script has no match; otherwise returns the first
        // group.
        Matcher m = Pattern.compile(pattern).matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(m.find());
        return m.group(1);
    }

    private void post(String json) throws Exception {
        // Looks up the object the resolver registered under this bridge name and calls post
        // reflectively, as the page's script would. setAccessible covers a class that is not
        // public.
        Object bridge = shadowOf(webView).getJavascriptInterface("VelvaLioDrop");
        Method post = bridge.getClass().getMethod("post", String.class);
        post.setAccessible(true);
        post.invoke(bridge, json);
        idle(0);
    }

    /** Plays one step: its requests, then the payload the collect script posts with its key and step. */
    private void answer(String payload, String... requests) throws Exception {
        load(requests);
        // org.json accepts the tests' unquoted keys and single quotes. The key and step are copied
        // from the current script so the resolver accepts the post as this step's.
        post(new JSONObject(payload).put("key", script("key:'([0-9a-f]{32})'"))
            .put("step", Integer.parseInt(script("STEP=(\\d+)"))).toString());
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private JSONObject result() throws Exception {
        // 49 s passes the resolver's overall timeout, so the callback has written its JSON before
        // the TextView is read.
        idle(49_000);
        return new JSONObject(((TextView) content().getChildAt(0)).getText().toString());
    }

    @Test
    public void resolvesEachPlayerToItsDirectStream() throws Exception {
        launch("https://example.test/film/x");
        answer("{iframes:[{src:'https://p1.test/e/1',name:'One'},{src:'https://p2.test/e/2',name:'Two'}],"
            + "alts:[{name:'Alt',vid:'',src:'https://p3.test/e/3'}]}");
        // Every bridge the collect script posts through is one the resolver registered.
        Matcher posts = Pattern.compile("(\\w+)\\.post\\(").matcher(shadowOf(webView).getLastEvaluatedJavascript());
        while (posts.find()) assertNotNull(posts.group(1), shadowOf(webView).getJavascriptInterface(posts.group(1)));
        // Players load one at a time in page order, iframes before alternatives, and the first
        // starts right after the collect post.
        assertEquals("https://p1.test/e/1", lastLoaded());
        answer("{}", "https://cdn.test/one/master.m3u8");
        assertEquals("https://p2.test/e/2", lastLoaded());
        answer("{}");
        assertEquals("https://p3.test/e/3", lastLoaded());
        // The inline master index (116, less 10 for inline) beats the intercepted plain playlist (100).
        answer("{inline:['https://cdn.test/three/master/index.m3u8']}", "https://cdn.test/three/plain.m3u8");

        JSONObject shown = result();
        JSONArray sources = shown.getJSONArray("sources");
        // Sources with a direct stream come first, in player order. The one without follows,
        // keeping its embed URL and a null stream.
        assertEquals(3, sources.length());
        assertEquals("One", sources.getJSONObject(0).getString("name"));
        assertEquals("https://cdn.test/one/master.m3u8", sources.getJSONObject(0).getString("direct_stream_url"));
        assertEquals("Alt", sources.getJSONObject(1).getString("name"));
        assertEquals("https://cdn.test/three/master/index.m3u8", sources.getJSONObject(1).getString("direct_stream_url"));
        assertEquals("https://p2.test/e/2", sources.getJSONObject(2).getString("embed_url"));
        assertTrue(sources.getJSONObject(2).isNull("direct_stream_url"));
        assertEquals("https://example.test/film/x", shown.getString("page"));
        assertEquals("X", shown.getString("title"));
        assertEquals(1, shown.getInt("season"));
        assertEquals(2, shown.getInt("episode"));
    }

    @Test
    public void pageWithoutPlayersKeepsItsBestInterceptedMedia() throws Exception {
        launch("https://example.test/film/x");
        // The intercepted playlist scores 90, which an inline .m3u8 (100, less 10 for inline) does not beat.
        answer("{inline:['https://cdn.test/inline.m3u8']}", "https://cdn.test/ads/master.m3u8",
            "https://cdn.test/trailer.m3u8", "https://cdn.test/movie/master/chunklist.m3u8");

        // With no iframes or alternatives, the page itself becomes the one source and carries its
        // best media.
        JSONArray sources = result().getJSONArray("sources");
        assertEquals(1, sources.length());
        assertEquals("https://example.test/film/x", sources.getJSONObject(0).getString("embed_url"));
        assertEquals("https://cdn.test/movie/master/chunklist.m3u8", sources.getJSONObject(0).getString("direct_stream_url"));
    }

    @Test
    public void alternativesAndRelativePagesUseTheBase() throws Exception {
        launch("film/x");
        // The second iframe differs only by a trailing slash and is dropped as a duplicate.
        // Alternatives whose src is '#' or a javascript: link are built from their vid.
        answer("{iframes:[{src:'https://p.test/e/1',name:'First'},{src:'https://p.test/e/1/',name:'Again'}],"
            + "alts:[{name:'',vid:'v1',src:'#'},{name:'Two',vid:'v2',src:'javascript:void(0)'}]}");

        JSONObject shown = result();
        String page = shown.getString("page");
        assertTrue(page.startsWith("https://") && page.endsWith("/film/x"));
        // A relative page is resolved against the resolver's https base, which is recovered here
        // by removing the path.
        String base = page.substring(0, page.length() - "/film/x".length());
        JSONArray sources = shown.getJSONArray("sources");
        assertEquals(3, sources.length());
        assertEquals("First", sources.getJSONObject(0).getString("name"));
        // The resolver gives the nameless alternative a non-blank name.
        assertFalse(sources.getJSONObject(1).getString("name").trim().isEmpty());
        assertEquals(base + "/rplayer/v1/", sources.getJSONObject(1).getString("embed_url"));
        assertEquals(base + "/rplayer/v2/", sources.getJSONObject(2).getString("embed_url"));
    }

    @Test
    public void foreignPostsAreIgnoredAndAtMostFourPlayersLoad() throws Exception {
        launch("https://example.test/film/x");
        answer("{iframes:[{src:'https://p.test/1'},{src:'https://p.test/2'},{src:'https://p.test/3'},"
            + "{src:'https://p.test/4'},{src:'https://p.test/5'}]}");
        // A post with a wrong key and a malformed one change nothing; the step ends by its 5 s fallback.
        load();
        String step = script("STEP=(\\d+)");
        post("{key:'" + "0".repeat(32) + "',step:" + step + ",inline:['https://cdn.test/x.m3u8']}");
        post("{not json");
        // Neither the wrong-key post nor the malformed one moved the resolver past the first
        // player.
        assertEquals("https://p.test/1", lastLoaded());
        // The step's fallback fires now and loads the second player.
        idle(5_000);

        List<String> loaded = new ArrayList<>();
        loaded.add("https://p.test/1");
        // The resolver detaches its WebView once the last player step ends, which ends this loop.
        while (webView.getParent() != null) {
            loaded.add(lastLoaded());
            answer("{}");
        }
        // Only four of the five players were loaded, yet sources still lists all five.
        assertEquals(List.of("https://p.test/1", "https://p.test/2", "https://p.test/3", "https://p.test/4"), loaded);
        JSONArray sources = result().getJSONArray("sources");
        assertEquals(5, sources.length());
        // The inline URL in the rejected post was never recorded for the first player.
        assertTrue(sources.getJSONObject(0).isNull("direct_stream_url"));
    }
}
