/*
 * Robolectric tests that build MainActivity under a static mock of YandexMetrica, then check
 * through shadows of its WebView and activity how it loads the site, asks for notification
 * permission, stores the metrics device ID as a cookie, routes URLs, turns tracker-scheme URLs
 * into metrics events, refreshes, hands downloads and file picks to other apps, and handles Back.
 * Each test gets a fresh activity from launch. The static mock opened there must be closed in
 * close before the next test opens another on the same thread. A URL the activity consumes as
 * foreign should leave an ACTION_VIEW intent for it on the started-activity queue.
 */
package com.zentatia;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.yandex.metrica.AppMetricaDeviceIDListener;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Home URL with its trailing slash; the cookie check reads the same host without the slash.
     */
    private static final String SITE = "https://arcade-portal.example/";
    private MockedStatic<YandexMetrica> metrica;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // Opened before the activity is built so that calls made during app and activity startup
        // hit the mock. Mockito refuses a second static mock of the class on one thread while this
        // one is open.
        metrica = mockStatic(YandexMetrica.class);
        // Granted up front so the first activity has no reason to ask; the permission test relies
        // on that.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @After
    public void close() {
        metrica.close();
    }

    /**
     * True means the activity consumed the URL; false lets the WebView load it itself.
     */
    private boolean route(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call checks a different
     * start.
     */
    private void assertViewStarted(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void startsThroughMyAppOnTheSite() {
        assertTrue(activity.getApplication() instanceof MyApp);
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void asksForNotificationPermissionOnlyWhileNotGranted() {
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Denying the permission and building a second activity shows that the request depends on
        // the current grant state.
        shadowOf(activity.getApplication()).denyPermissions(POST_NOTIFICATIONS);
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{POST_NOTIFICATIONS},
                shadowOf(again).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deviceIdIsStoredAsCookie() {
        ArgumentCaptor<AppMetricaDeviceIDListener> listener = ArgumentCaptor.forClass(AppMetricaDeviceIDListener.class);
        // Captures the listener handed over at startup; calling onLoaded on it acts as the SDK
        // delivering the ID.
        metrica.verify(() -> YandexMetrica.requestAppMetricaDeviceID(listener.capture()));
        listener.getValue().onLoaded("device-1");
        assertEquals("kochava_device_id=device-1", CookieManager.getInstance().getCookie("https://arcade-portal.example"));
    }

    @Test
    public void onlyTheSiteHostStaysInTheWebView() {
        assertFalse(route(SITE + "games"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A subdomain counts as foreign, so only the exact site host stays in the WebView.
        assertTrue(route("https://m.arcade-portal.example/"));
        assertViewStarted("https://m.arcade-portal.example/");
        // The WebResourceRequest overload must route the same way as the String one.
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse("https://other.example/x"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        assertViewStarted("https://other.example/x");
        // Makes startActivity throw when no app resolves the intent, so this line checks that the
        // activity survives that and still consumes the URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(route("no-app://x"));
    }

    @Test
    public void trackerUrlsReportEventsAndAreConsumed() {
        String send = "KochavaTracker://sendEventString?nameString=";
        // The scheme is matched without regard to case (see the lowercase URL below). Registration
        // maps to a bare event with an empty attribute map.
        assertTrue(route(send + "registration_complete"));
        metrica.verify(() -> YandexMetrica.reportEvent("registration", Map.of()));
        // Prices 0.01, 0.02 and 0.03 map in turn to Account, Tournament and Start Offer. Any other
        // numeric price reports Subscription with the parsed price, for example 4.99.
        route(send + "purchase&priceString=0.01");
        route(send + "purchase&priceString=0.02");
        route("kochavatracker://sendeventstring?nameString=purchase&priceString=0.03");
        metrica.verify(() -> YandexMetrica.reportEvent("Account", Map.of()));
        metrica.verify(() -> YandexMetrica.reportEvent("Tournament", Map.of()));
        metrica.verify(() -> YandexMetrica.reportEvent("Start Offer", Map.of()));
        route(send + "purchase&priceString=4.99");
        metrica.verify(() -> YandexMetrica.reportEvent("Subscription", Map.of("price", 4.99)));
        // A missing price, a non-numeric price, an unknown name and another host are all consumed
        // without an event. The count of 5 is one registration, three small purchases and one
        // subscription.
        assertTrue(route(send + "purchase"));
        assertTrue(route(send + "purchase&priceString=free"));
        assertTrue(route(send + "unknown"));
        assertTrue(route("KochavaTracker://other"));
        metrica.verify(() -> YandexMetrica.reportEvent(anyString(), anyMap()), times(5));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pullToRefreshReloadsTheCurrentPage() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        webView.loadUrl(SITE + "top", Map.of("X-Test", "1"));
        swipe.setRefreshing(true);
        // SwipeRefreshLayout offers no getter for its listener, and setRefreshing(true) does not
        // call it, so the listener is read by reflection and invoked directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(SITE + "top", shadowOf(webView).getLastLoadedUrl());
        // The last load's headers must differ from the earlier ones, so the refresh has to issue a
        // fresh load of the current URL.
        assertNotEquals(Map.of("X-Test", "1"), shadowOf(webView).getLastAdditionalHttpHeaders());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void downloadsOpenInAnotherApp() {
        shadowOf(webView).getDownloadListener().onDownloadStart(SITE + "a.pdf", "", "", "application/pdf", 1);
        assertViewStarted(SITE + "a.pdf");
        // With unresolvable intents throwing, this passes only if the download handler catches the
        // failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart("no-app://a.pdf", "", "", "application/pdf", 1);
    }

    /**
     * FileChooserParams is null here, so the chooser the activity builds cannot take its MIME
     * types from them.
     */
    private Intent openFileInput(ValueCallback<Uri[]> page) {
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void fileInputOpensChooserAndHandsOnThePick() {
        ValueCallback<Uri[]> page = mock();
        Intent chooser = openFileInput(page);
        // The started intent is a chooser wrapping the GET_CONTENT request.
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri file = Uri.parse("content://files/1");
        // receiveResult delivers the result under the request code the chooser was started with.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        verify(page).onReceiveValue(new Uri[]{file});
    }

    @Test
    public void severalPickedFilesAllReachThePage() {
        ValueCallback<Uri[]> page = mock();
        // The result carries only ClipData and no data Uri, so both items must reach the page, in
        // order.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://files/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://files/2")));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(openFileInput(page), Activity.RESULT_OK, data);
        verify(page).onReceiveValue(new Uri[]{Uri.parse("content://files/1"), Uri.parse("content://files/2")});
    }

    @Test
    public void cancelledPickGivesThePageNullAndShowsError() {
        ValueCallback<Uri[]> page = mock();
        // A cancelled pick with no data must still release the page's callback, with null.
        shadowOf(activity).receiveResult(openFileInput(page), Activity.RESULT_CANCELED, null);
        verify(page).onReceiveValue(null);
        assertEquals("Error getting file", ShadowToast.getTextOfLatestToast());
        // A result that reaches an activity recreated after process death finds no page waiting.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void backWalksHistoryThenFinishes() {
        // While history remains, Back goes back in the WebView instead of finishing.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
