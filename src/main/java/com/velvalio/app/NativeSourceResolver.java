package com.velvalio.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeSourceResolver {

    private static final String BASE_URL = "https://www.hdfilmcehennemi.nl";
    private static final String USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36";

    /**
     * The whole resolve is cut off here, even mid-step. One page step plus four embed steps can
     * each take up to 14 s plus the 5 s bridge fallback, so late embeds may never run. Whatever
     * was gathered so far is still returned.
     */
    private static final long TOTAL_TIMEOUT_MS = 48_000L;
    private static final long STEP_HARD_TIMEOUT_MS = 14_000L;
    private static final long PAGE_SETTLE_MS = 2_200L;
    private static final long EMBED_SETTLE_MS = 3_200L;
    private static final int MAX_EMBEDS = 4;

    public interface Callback {
        void onResult(String jsonPayload);
    }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String contentUrl;
    private final String title;
    private final int season;
    private final int episode;
    private final Callback callback;
    private final String bridgeKey = newBridgeKey();

    private WebView webView;
    private ViewGroup webViewHost;
    private boolean finished;
    private int embedCursor;
    private int embedAttempts;
    private int stepSerial;
    private String stepKind = "page";
    private SourceItem stepSource;

    private final List<SourceItem> sources = new ArrayList<>();
    private final Set<String> captured = new LinkedHashSet<>();
    private final Set<String> sourceKeys = new LinkedHashSet<>();

    private static class SourceItem {
        String name;
        String embedUrl;
        String directUrl;
        SourceItem(String name, String embedUrl, String directUrl) {
            this.name = name;
            this.embedUrl = embedUrl;
            this.directUrl = directUrl;
        }
    }

    public static void resolve(Activity activity, String contentUrl, String title,
                               int season, int episode, Callback callback) {
        // The WebView must be created and driven on the UI thread, so construction and start
        // happen there.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                new NativeSourceResolver(activity, contentUrl, title, season, episode, callback).start();
            }
        });
    }

    private NativeSourceResolver(Activity activity, String contentUrl, String title,
                                 int season, int episode, Callback callback) {
        this.activity = activity;
        this.contentUrl = normalizeContentUrl(contentUrl);
        this.title = title;
        this.season = season;
        this.episode = episode;
        this.callback = callback;
    }

    private static String normalizeContentUrl(String raw) {
        if (raw == null) return BASE_URL;
        String url = raw.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // A relative path is joined onto the base, so "film/x" becomes BASE_URL + "/film/x". A
            // null path yields the base itself.
            return BASE_URL + (url.startsWith("/") ? "" : "/") + url;
        }
        return url;
    }

    private static String newBridgeKey() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // This turns 16 random bytes into a 32-character lowercase hex key.
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String normalizeForCompare(String url) {
        if (url == null) return "";
        String out = url.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    private void start() {
        try {
            webView = new WebView(activity);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setUserAgentString(USER_AGENT);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().setAcceptCookie(true);

            webView.addJavascriptInterface(new Bridge(), "VelvaLioDrop");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (request != null && request.getUrl() != null) {
                        captureMedia(request.getUrl().toString());
                    }
                    // Returning null lets every request load normally. Requests are only observed.
                    return null;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Media found on the page is muted so that playback triggered by the load
                    // stays silent.
                    try { view.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(m){try{m.muted=true;m.volume=0;}catch(e){}});", null); } catch (Exception ignored) {}
                    final int token = stepSerial;
                    // The content page gets 2.2 s to settle and embeds get 3.2 s, counted from
                    // each page-finish event.
                    long delay = "page".equals(stepKind) ? PAGE_SETTLE_MS : EMBED_SETTLE_MS;
                    handler.postDelayed(new Runnable() {
                        @Override public void run() { collectStep(token); }
                    }, delay);
                }
            });

            try {
                webViewHost = activity.findViewById(android.R.id.content);
                if (webViewHost != null) {
                    webView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
                    webView.setAlpha(0f);
                    webViewHost.addView(webView);
                }
            } catch (Exception ignored) {}

            // WebView timers are process-wide, so if they were paused elsewhere, setTimeout in the
            // collect script would never fire.
            webView.resumeTimers();
            startStep("page", null);
            handler.postDelayed(new Runnable() {
                @Override public void run() { finish(); }
            }, TOTAL_TIMEOUT_MS);
        } catch (Exception e) {
            Log.e("VelvaLio", "NativeSourceResolver start error: " + e.getMessage());
            finish();
        }
    }

    private void startStep(String kind, SourceItem source) {
        if (finished || webView == null) return;
        stepSerial++;
        stepKind = kind;
        stepSource = source;
        // The set is locked because shouldInterceptRequest fills it from a background thread.
        // Clearing it per step keeps one embed's requests from being credited to the next.
        synchronized (captured) { captured.clear(); }
        // Each step gets a new serial. Every timer, page-finish and bridge post carries the serial
        // it was scheduled under, and any that no longer match are dropped. This also means only
        // the first onPayload per step advances the chain.
        final int token = stepSerial;
        // This collects even if onPageFinished never fires for the load.
        handler.postDelayed(new Runnable() {
            @Override public void run() { collectStep(token); }
        }, STEP_HARD_TIMEOUT_MS);

        String target = source != null ? source.embedUrl : contentUrl;
        // An empty target ends the whole resolve, not just this step.
        if (target == null || target.isEmpty()) {
            finish();
            return;
        }
        Log.d("VelvaLio", "[Resolver] step " + kind + ": " + target);
        webView.loadUrl(target);
    }

    private void collectStep(int token) {
        if (finished || token != stepSerial || webView == null) return;
        String script = buildCollectScript(token, stepKind);
        try {
            webView.evaluateJavascript(script, null);
        } catch (Exception ignored) {}
        // Eğer bridge cevap vermezse zorla sonra ilerle
        handler.postDelayed(new Runnable() { @Override public void run() { onPayload(token, null); } }, 5_000L);
    }

    private String buildCollectScript(int token, String kind) {
        final String safeKind = kind == null ? "embed" : kind;
        StringBuilder js = new StringBuilder();
        js.append("(function(){");
        // This is a per-document flag, so only the first collect run on a document posts. A later
        // onPageFinished for the same document adds nothing, but a fresh load resets it.
        js.append("if(window.__velvaLioDropDone)return;window.__velvaLioDropDone=true;");
        js.append("var STEP=").append(token).append(",KIND='").append(safeKind).append("';");
        js.append("var payload={step:STEP,kind:KIND,key:'").append(bridgeKey).append("',inline:[],iframes:[],alts:[]};");
        js.append("function abs(u){try{return new URL(u,location.href).href;}catch(e){return u||'';}}");
        // data: and blob: URLs are skipped because they only exist inside this page.
        js.append("function push(u){if(!u)return;u=String(u);if(u.indexOf('data:')===0||u.indexOf('blob:')===0)return;payload.inline.push(abs(u));}");
        js.append("try{");
        js.append("var els=document.querySelectorAll('video,video source,source');");
        js.append("for(var i=0;i<els.length;i++){var el=els[i];if(el.src)push(el.src);if(el.getAttribute){var ss=el.getAttribute('src');if(ss)push(ss);}}");
        js.append("var html=document.documentElement?document.documentElement.innerHTML:'';");
        js.append("var re=/(https?:\\/\\/[^\\s\"'<>\\\\]+(?:\\.m3u8|\\.mp4|master\\.txt|\\/hls\\/|\\/hls2\\/|stream\\.php|\\/playlist\\/)[^\\s\"'<>\\\\]*)/g;");
        // At most 30 regex matches are taken from the page HTML.
        js.append("var m,guard=0;while((m=re.exec(html))&&guard<30){payload.inline.push(m[1]);guard++;}");
        js.append("var fs=document.querySelectorAll('iframe');");
        js.append("for(var j=0;j<fs.length;j++){var f=fs[j];var src=f.src||f.getAttribute('data-src')||'';if(src&&src.indexOf('about:')!==0){payload.iframes.push({src:abs(src),name:f.getAttribute('title')||''});}}");
        js.append("var bs=document.querySelectorAll('.alternative-link, .player-tabs a, a[data-video], button[data-video]');");
        js.append("for(var k=0;k<bs.length;k++){var b=bs[k];payload.alts.push({name:(b.innerText||'').trim(),vid:b.getAttribute('data-video')||'',src:b.getAttribute('data-src')||b.getAttribute('href')||''});}");
        js.append("var pending=[];");
        // These are alternatives that have a data-video id but no real link. Each one is resolved
        // by fetching its id, and the first data-src or src found in the returned HTML is used.
        js.append("for(var p=0;p<payload.alts.length;p++){var a=payload.alts[p];if(a.vid&&(!a.src||a.src==='#'||a.src.indexOf('javascript:')===0))pending.push(a);}");
        js.append("function done(){try{VelvaLioDrop.post(JSON.stringify(payload));}catch(e){}}");
        js.append("if(pending.length===0){done();return;}");
        js.append("var left=pending.length;");
        js.append("for(var q=0;q<pending.length;q++){(function(a){");
        js.append("fetch('/video/'+a.vid+'/',{credentials:'include',headers:{'X-Requested-With':'fetch'}}).then(function(r){return r.text();}).then(function(t){try{var j=JSON.parse(t);if(j&&j.success&&j.data&&j.data.html){var mm=j.data.html.match(/data-src=[\"']([^\"']+)[\"']/)||j.data.html.match(/src=[\"']([^\"']+)[\"']/);if(mm&&mm[1])a.src=abs(mm[1]);}}catch(e){}}).catch(function(){}).then(function(){left--;if(left<=0)done();});");
        js.append("})(pending[q]);}");
        // This 4 s cap can call done() again after the fetches finish, or the fetches can call it
        // after the cap. The repeat post has the same step, so Java drops it once the serial has
        // moved on.
        js.append("setTimeout(done,4000);");
        js.append("}catch(e){try{VelvaLioDrop.post(JSON.stringify(payload));}catch(_){}}");
        js.append("})()");
        return js.toString();
    }

    private void onPayload(int token, String rawJson) {
        if (finished || token != stepSerial) return;
        List<String> inline = new ArrayList<>();

        if (rawJson != null && !rawJson.isEmpty()) {
            try {
                JSONObject payload = new JSONObject(rawJson);
                JSONArray inlineArr = payload.optJSONArray("inline");
                if (inlineArr != null) {
                    for (int i = 0; i < inlineArr.length(); i++) {
                        String u = decodeUrl(inlineArr.optString(i, ""));
                        if (!u.isEmpty()) inline.add(u);
                    }
                }
                // Only the content page contributes new sources. Embed steps can only fill in the
                // direct URL of the source being loaded.
                if ("page".equals(stepKind)) {
                    JSONArray iframes = payload.optJSONArray("iframes");
                    if (iframes != null) {
                        for (int i = 0; i < iframes.length(); i++) {
                            JSONObject f = iframes.optJSONObject(i);
                            if (f == null) continue;
                            String src = decodeUrl(f.optString("src", ""));
                            if (!src.isEmpty()) addSource(f.optString("name", ""), src, null);
                        }
                    }
                    JSONArray alts = payload.optJSONArray("alts");
                    if (alts != null) {
                        for (int i = 0; i < alts.length(); i++) {
                            JSONObject a = alts.optJSONObject(i);
                            if (a == null) continue;
                            String src = decodeUrl(a.optString("src", ""));
                            String vid = a.optString("vid", "");
                            String name = a.optString("name", "");
                            if (src.startsWith("#") || src.startsWith("javascript:")) src = "";
                            if (src.isEmpty() && !vid.isEmpty()) {
                                // An alternative with only a video id and no usable link gets this
                                // player path instead.
                                src = BASE_URL + "/rplayer/" + vid + "/";
                            }
                            if (!src.isEmpty()) addSource(name, src, null);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("VelvaLio", "[Resolver] payload parse error: " + e.getMessage());
            }
        }

        List<String> capturedSnapshot;
        synchronized (captured) { capturedSnapshot = new ArrayList<>(captured); }

        if ("page".equals(stepKind)) {
            // The content page itself becomes a source only when no iframe or alternative was
            // found. Its embed URL equals the page URL, so it is never loaded again as an embed.
            if (sources.isEmpty()) {
                String direct = bestMedia(inline, capturedSnapshot);
                if (direct != null) {
                    addSource("HDFilm Oynatıcı", contentUrl, direct);
                }
            }
            startNextEmbed();
        } else {
            String direct = bestMedia(inline, capturedSnapshot);
            if (stepSource != null && direct != null) {
                stepSource.directUrl = direct;
            }
            startNextEmbed();
        }
    }

    private void startNextEmbed() {
        if (finished) return;
        String pageKey = normalizeForCompare(contentUrl);
        SourceItem next = null;
        // The cursor is kept across steps, so each source is tried at most once. Sources that
        // already have a direct URL, or whose embed is the content page itself, are skipped.
        while (embedCursor < sources.size()) {
            SourceItem candidate = sources.get(embedCursor++);
            if (candidate == null || candidate.directUrl != null) continue;
            if (candidate.embedUrl == null || candidate.embedUrl.isEmpty()) continue;
            String key = normalizeForCompare(candidate.embedUrl);
            if (key.isEmpty() || key.equals(pageKey)) continue;
            next = candidate;
            break;
        }
        if (next == null) {
            finish();
            return;
        }
        // This caps embed loads at MAX_EMBEDS. The candidate found just now is consumed, but
        // resolution ends anyway.
        if (embedAttempts >= MAX_EMBEDS) {
            finish();
            return;
        }
        embedAttempts++;
        startStep("embed", next);
    }

    private void addSource(String name, String embedUrl, String directUrl) {
        String url = embedUrl == null ? "" : embedUrl.trim();
        if (url.isEmpty()) return;
        String key = normalizeForCompare(url);
        if (key.isEmpty()) return;
        // For a duplicate URL, the first name is kept. A direct URL only fills the first matching
        // entry that has none yet.
        if (sourceKeys.contains(key)) {
            if (directUrl != null) {
                for (SourceItem s : sources) {
                    if (s != null && key.equals(normalizeForCompare(s.embedUrl)) && s.directUrl == null) {
                        s.directUrl = directUrl;
                        return;
                    }
                }
            }
            return;
        }
        sourceKeys.add(key);
        String label = name != null && !name.trim().isEmpty()
            ? name.trim() : "HDFilm Oynatıcı";
        sources.add(new SourceItem(label, url, directUrl));
    }

    private void captureMedia(String url) {
        if (url == null) return;
        String decoded = decodeUrl(url);
        if (mediaScore(decoded) < 0) return;
        synchronized (captured) {
            // At most 40 intercepted URLs are kept per step. Later ones are dropped, not rotated
            // in.
            if (captured.size() < 40) captured.add(decoded);
        }
    }

    private static String decodeUrl(String url) {
        if (url == null) return "";
        return url.replace("&amp;", "&").trim();
    }

    /** Reklam / fragman parçalarını değil, oynatılabilir ana formatları seç. */
    private static int mediaScore(String url) {
        if (url == null || url.isEmpty()) return -1;
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return -1;

        int score = -1;
        if (lower.contains(".m3u8")) score = 100;
        else if (lower.contains("master.txt")) score = 90;
        else if (lower.contains("/hls/") || lower.contains("/hls2/") || lower.contains("/playlist/")
            || lower.contains("stream.php") || lower.contains("molystream") || lower.contains("/embed/sheila/")) score = 80;
        else if (lower.contains(".mp4")) score = 70;
        else if (lower.contains(".txt")) score = 50;
        // URLs with no recognised media pattern are rejected before the penalties, so penalties
        // alone never produce a negative-to-positive change.
        if (score < 0) return -1;

        if (lower.contains("/ad/") || lower.contains("/ads/") || lower.contains("preroll")
            || lower.contains("promo") || lower.contains("banner")) score -= 45;
        if (lower.contains("trailer") || lower.contains("preview") || lower.contains("thumb")) score -= 35;
        if (lower.contains("chunklist") || lower.contains("seg-") || lower.contains("/seg/")) score -= 20;
        // "/master" also matches ".../master.txt", which then scores 90 + 10 = 100, the same as a
        // plain .m3u8. An ad playlist such as ".../ads/master.m3u8" scores 100 − 45 + 10 = 65.
        if (lower.contains("master.m3u8") || lower.contains("/master")) score += 10;
        if (lower.contains("index.m3u8") || lower.contains("playlist.m3u8") || lower.contains("play.m3u8")) score += 6;
        return score;
    }

    private static String bestMedia(List<String> inline, List<String> captured) {
        String best = null;
        int bestScore = -1;
        if (captured != null) {
            for (String u : captured) {
                int s = mediaScore(u);
                if (s > bestScore) {
                    bestScore = s;
                    best = u;
                }
            }
        }
        // A captured score of 106 or more cannot be beaten by any inline URL, since the best
        // inline result is 116 − 10 = 106, so the scan is skipped.
        if (bestScore < 106 && inline != null) {
            for (String u : inline) {
                int s = mediaScore(u);
                // Inline URLs are ranked 10 below intercepted ones and must beat them strictly. An
                // inline .m3u8 (100 → 90) beats a captured .mp4 (70), but does not beat a captured
                // master.txt (90).
                if (s > 0 && s - 10 > bestScore) {
                    bestScore = s - 10;
                    best = u;
                }
            }
        }
        return best;
    }

    private void finish() {
        if (finished) return;
        finished = true;
        // This cancels every pending timer, including the total timeout. Together with the flag,
        // it makes finish run once and deliver the callback exactly once.
        handler.removeCallbacksAndMessages(null);
        String json = buildResult();
        try {
            if (webView != null) {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                if (webViewHost != null) webViewHost.removeView(webView);
                webView.destroy();
            }
        } catch (Exception ignored) {}
        webView = null;
        webViewHost = null;
        if (callback != null) callback.onResult(json);
    }

    private String buildResult() {
        try {
            JSONArray arr = new JSONArray();
            // Önce doğrudan stream'i olanlar
            for (int pass = 0; pass < 2; pass++) {
                for (SourceItem s : sources) {
                    if (s == null || s.embedUrl == null || s.embedUrl.isEmpty()) continue;
                    boolean hasDirect = s.directUrl != null && !s.directUrl.isEmpty();
                    if ((pass == 0) != hasDirect) continue;
                    JSONObject item = new JSONObject();
                    item.put("name", s.name);
                    item.put("embed_url", s.embedUrl);
                    if (hasDirect) item.put("direct_stream_url", s.directUrl);
                    else item.put("direct_stream_url", JSONObject.NULL);
                    arr.put(item);
                }
            }
            JSONObject result = new JSONObject();
            result.put("sources", arr);
            result.put("page", contentUrl);
            result.put("title", title == null ? "" : title);
            result.put("season", season);
            result.put("episode", episode);
            return result.toString();
        } catch (Exception e) {
            // This fallback still has the "sources" key, so callers can read it the same way.
            return "{\"sources\":[]}";
        }
    }

    private class Bridge {
        @JavascriptInterface
        public void post(String json) {
            // This runs on a WebView background thread, not the main thread. It only checks the
            // key and reads the step, then hands the work to the main looper, where all other
            // state changes happen.
            int token = stepSerial;
            try {
                JSONObject parsed = new JSONObject(json);
                // Posts that don't carry this instance's random key are ignored, including posts
                // from a resolver whose key differs.
                if (!bridgeKey.equals(parsed.optString("key", ""))) return;
                // If the step is missing, it falls back to the current serial, so the payload is
                // treated as belonging to the running step.
                token = parsed.optInt("step", token);
            } catch (Exception ignored) {
                return;
            }
            final int payloadToken = token;
            handler.post(new Runnable() {
                @Override public void run() { onPayload(payloadToken, json); }
            });
        }
    }
}
