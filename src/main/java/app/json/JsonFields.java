package app.json;

import app.download.DownloadItem;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;

public final class JsonFields {
    // Reads key from the item's JSON; a missing key throws JSONException
    public static String getJsonString(DownloadItem item, String key, String expression) throws JSONException {
        String value = item.getJson().getString(key);
        Intrinsics.checkNotNullExpressionValue(value, expression);
        return value;
    }
}
