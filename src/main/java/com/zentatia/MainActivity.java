package com.zentatia;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.yandex.metrica.AppMetricaDeviceIDListener;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Set when a page opens the file chooser and set back to null right after onActivityResult
     * answers it, so this code does not answer the same callback twice.
     */
    private static ValueCallback<Uri[]> mUploadMessageArr;
    /**
     * Request code that ties the chooser launch in onShowFileChooser to its result in
     * onActivityResult.
     */
    private static final int file_chooser_activity_code = 1;
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppMetricaDeviceIDListener metricaListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        askNotificationPermission();

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.setDownloadListener(downloadListener);
        // Получение ИД Яндекс метрики
        metricaListener = new AppMetricaDeviceIDListener() {

            @Override
            // Записываем  его в куки
            public void onLoaded(@Nullable String deviceId) {
                CookieManager cookieManager = CookieManager.getInstance();
                // The cookie is bound to the site's origin, so the WebView's later requests to
                // that host carry it. A null deviceId is concatenated as the text "null".
                cookieManager.setCookie("https://arcade-portal.example", "kochava_device_id=" + deviceId);
            }


            // Nothing is done on failure, so no ID cookie is written.
            @Override
            public void onError(@NonNull AppMetricaDeviceIDListener.Reason reason) {
                // Ошибка. Например, если время ожидания истекло или в отчете отключен идентификатор устройства Яндекс.Метрики
            }
        };
        //регистрируем получение идент
        YandexMetrica.requestAppMetricaDeviceID(metricaListener);

        String siteUrl = "https://arcade-portal.example/";
        webView.loadUrl(siteUrl);

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads whatever page is showing. The spinner is stopped at once rather than
                // when loading finishes.
                webView.loadUrl(webView.getUrl()); // Обновление текущей страницы WebView
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The String overload serves older API levels and the WebResourceRequest overload serves
        // newer ones. Both check tracker links before checking the host.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (kochavaUrlHandler(url)) return true;
                return handleUri(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (kochavaUrlHandler(url.toString())) return true;
                return handleUri(url);
            }

            private boolean handleUri(Uri url) {
                String host = url.getHost();
                // Only this exact host stays in the WebView. Subdomains and all other hosts are
                // handed to another app, or dropped when no app takes them.
                boolean allowOpenLinkInWebView = ("arcade-portal.example".equals(host));

                if (allowOpenLinkInWebView) {
                    // Returning false lets the WebView load the URL itself.
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            }

            private boolean kochavaUrlHandler(String url) {
                // Если будет строка для Kochava - вызываем методы  и return true
                String lowerUrl = url.toLowerCase(Locale.US);

                // The prefixes are lowercased the same way so that both sides of startsWith
                // compare in one case.
                String sendEventPrefix = "KochavaTracker://sendEventString".toLowerCase(Locale.US);
                String trackerSchemePrefix = "KochavaTracker://".toLowerCase(Locale.US);
                // sendEventString has to be tested first, because it also starts with the general
                // scheme prefix and would otherwise be swallowed by the second branch.
                if (lowerUrl.startsWith(sendEventPrefix)) {
                    Map<String, Object> eventMap = new HashMap<String, Object>();
                    // Parameters are read from the original url, not lowerUrl, so the "nameString"
                    // and "priceString" lookups and their values keep their case.
                    Uri uri = Uri.parse(url);
                    String event_name = uri.getQueryParameter("nameString");
                    String event_price = uri.getQueryParameter("priceString");
                    // Prices 0.01, 0.02 and 0.03 only choose which event name is reported, with an
                    // empty map. Any other price is parsed and sent with Subscription; for
                    // example, priceString=4.99 gives {"price": 4.99}. A purchase with no price, or
                    // one that is not a number, reports nothing.
                    if ("registration_complete".equals(event_name)) {
                        YandexMetrica.reportEvent("registration", eventMap);
                    } else if ("purchase".equals(event_name) && event_price != null) {
                        if (event_price.equals("0.01")) {
                            YandexMetrica.reportEvent("Account", eventMap);
                        } else if (event_price.equals("0.02")) {
                            YandexMetrica.reportEvent("Tournament", eventMap);
                        } else if (event_price.equals("0.03")) {
                            YandexMetrica.reportEvent("Start Offer", eventMap);
                        } else {
                            try {
                                eventMap.put("price", Double.parseDouble(event_price));
                                YandexMetrica.reportEvent("Subscription", eventMap);
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    // Every sendEventString link is consumed, even when it reports no event, so
                    // the WebView never tries to load it.
                    return true;
                } else if (lowerUrl.startsWith(trackerSchemePrefix)) {
                    return true;
                }

                // На все остальное - возвращаем false
                return false;
            }
        };

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new myWebChromeClient());
    }

    /**
     * Downloads are never handled inside the WebView. The URL is passed to whatever app takes
     * ACTION_VIEW; when none does, nothing happens.
     */
    DownloadListener downloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
        openUrlIntent.setData(Uri.parse(url));
        try {
            startActivity(openUrlIntent);
        } catch (ActivityNotFoundException e) {
        }
    };

    /**
     * Registered as a field initializer so the launcher exists before onCreate calls
     * askNotificationPermission. The grant result is ignored.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });


    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on. Earlier
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, usually after an earlier
                // denial, no request is made. In that case this code never shows the prompt again.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    public class myWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            String[] mimeTypes = {"image/*", "application/pdf"};
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            Intent chooser = Intent.createChooser(i, "Choose file");
            ((Activity) webView.getContext()).startActivityForResult(chooser, file_chooser_activity_code);
            mUploadMessageArr = valueCallback;
            // Returning true tells the WebView that the app now owns valueCallback and will answer
            // it.
            return true;
        }
    }


    @Override
    public void onBackPressed() {
        // Back moves through the page history first and only closes the activity when no earlier
        // page is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the process was killed no page waits for the result, so there is no callback.
        if (requestCode == file_chooser_activity_code && mUploadMessageArr != null) {
            if (resultCode == RESULT_OK && data != null) {
                Uri[] result = null;
                // A multi-item selection comes back as ClipData, so two picked files give a
                // two-element array. A single pick comes back through getData. If neither is
                // present, result stays null.
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    result = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        result[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    result = new Uri[]{data.getData()};
                }
                mUploadMessageArr.onReceiveValue(result);
                mUploadMessageArr = null;
            } else {
                // A cancelled or empty pick is answered with null so the page knows no file was
                // chosen. The WebView needs the callback answered before it will open another
                // chooser.
                mUploadMessageArr.onReceiveValue(null);
                mUploadMessageArr = null;
                Toast.makeText(this, "Error getting file", Toast.LENGTH_LONG).show();
            }
        }
    }
}
