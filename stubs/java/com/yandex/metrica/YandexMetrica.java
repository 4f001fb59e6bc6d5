package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for AppMetrica, an analytics service that is not rebuilt: nothing is sent.
 */
public final class YandexMetrica {
    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
