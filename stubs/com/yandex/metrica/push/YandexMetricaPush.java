// Stand-in for AppMetrica's push SDK, which no registry here serves. It only keeps the context
// that it is handed; it receives and shows no push.
package com.yandex.metrica.push;

import android.content.Context;

public final class YandexMetricaPush {
    private static Context context;

    public static void init(Context context) {
        YandexMetricaPush.context = context;
    }
}
