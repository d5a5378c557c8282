/*
 * Holds one downloadable entry of the list: its server fields, a numeric status and the bytes
 * already present locally. parseDetail and parseSummary fill it from a JSON object, then compare
 * fileSize with the local copy to set status 4 or 7 and downloadedSize. From API 30 that copy is
 * found through PlaylistCache.queryMediaFile, and earlier as a File in downloadDir. Both parsers
 * finally set status 6 when checkExpired gives a nonzero result. startWithNetworkCheck starts the
 * download through a DownloadThread, asking first through a dialog when on mobile data, and the
 * FileDownloader created in the constructor belongs to this item, with its listener set through
 * setDownloadCallback.
 */
package app.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import app.bridge.FileDownloader;
import app.bridge.PlaylistCache;
import app.json.JsonFields;
import app.support.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class DownloadItem {
    public final Context context;
    public String fileName;
    public long fileSize;
    public long playTime;
    public JSONObject json;
    /**
     * Starts at 1 in the constructor; the parsers change it to 4, 6 or 7, and updateStatus copies
     * it from another item.
     */
    public int status;
    /**
     * Filled from the JSON "cursize", from the stored media length or from the local file length.
     */
    public long downloadedSize;
    public String imageUrl = "";
    public String userId = "";
    public String boardIdx = "";
    public String fileIdx = "";
    public String buyId = "";
    public String adult = "";
    public String expireDate = "";
    public String duration = "";
    public String width = "";
    public String height = "";
    public String category = "";
    public String subCategory = "";
    public int position;
    /**
     * Created once per item with this item passed in, so stop actions elsewhere reach the task
     * through item.downloadTask.
     */
    public final FileDownloader downloadTask;
    public boolean ready = false;
    public boolean selected = false;
    /**
     * Set by both parsers from AppUtils.getStoragePath and used to locate the local File below API
     * 30.
     */
    public String downloadDir = "";

    public DownloadItem(Context context) {
        this.context = context;
        this.status = 1;
        this.fileName = "";
        this.fileIdx = "";
        this.downloadTask = new FileDownloader(context, this);
    }

    public final long getDownloadedSize() {
        return this.downloadedSize;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final long getFileSize() {
        return this.fileSize;
    }

    public final JSONObject getJson() {
        return this.json;
    }

    /**
     * Joins both category fields and the formatted size; for category "A" and subCategory "B" the
     * result is "A > B | " followed by formatSize(fileSize).
     */
    public final String getCategoryLabel() {
        AppUtils appUtils = AppUtils.instance;
        if (appUtils == null) {
            appUtils = new AppUtils();
            AppUtils.instance = appUtils;
        }
        String size = appUtils.formatSize(this.fileSize);
        return this.category + " > " + this.subCategory + " | " + size;
    }

    /**
     * Builds the info request with fileIdx, the given type and buyId as query parameters, appended
     * as they are.
     */
    public final String buildInfoUrl(String type) {
        return "https://m.filebox.example/android/urlinfo.php?fileidx=" + this.fileIdx + "&type=" + type + "&buyid=" + this.buyId;
    }

    /**
     * Returns 0 when not expired, 1 when expireDate sorts before the current time and 2 when
     * expireDate is "-1". Status 4 returns 0 at once, whatever the date.
     */
    public final int checkExpired() {
        if (this.status == 4) {
            return 0;
        }
        // The pattern turns the current time into a 14-digit string that sorts in time order, so
        // expiry is a plain string comparison; expireDate must use the same form for that order to
        // hold.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        String format = simpleDateFormat.format(date);
        if (this.expireDate.equals("-1")) {
            return 2;
        }
        // A string that compares below the current timestamp returns 1, and an equal or later one
        // returns 0.
        return this.expireDate.compareTo(format) < 0 ? 1 : 0;
    }

    /**
     * Repeats the local-file step of the parsers: from API 30 the file is looked up by name in a
     * fixed subfolder of the public Downloads directory, and below that in downloadDir.
     */
    public final void checkLocalFile() {
        File file;
        if (Build.VERSION.SDK_INT >= 30) {
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            sb.append("/ValreVan/");
            sb.append(this.fileName);
            file = new File(sb.toString());
        } else {
            file = new File(this.downloadDir, this.fileName);
        }
        if (file.exists()) {
            // A file at least fileSize long moves the item to status 4, while a shorter one only
            // updates downloadedSize; for example, 600 of 1000 bytes leaves the status and sets
            // downloadedSize to 600.
            if (this.fileSize <= file.length()) {
                this.status = 4;
            }
            this.downloadedSize = file.length();
        }
    }

    public final void setDownloadCallback(PlaylistCache playlistCache) {
        // This listener receives the updateItem calls made when the stop handlers mark the task
        // done.
        this.downloadTask.listener = playlistCache;
    }

    /**
     * Detailed parse that, unlike parseSummary, trims the file name, reads cursize and
     * currentplaytime and defaults an empty width or height to "0". It also sets status 7 when no
     * local copy is found but cursize already reaches fileSize. Any JSON or number-format error is
     * rethrown unchanged.
     */
    public final void parseDetail(JSONObject json) {
        try {
            this.json = json;
            this.imageUrl = JsonFields.getJsonString(this, "imgurl", "obj.getString(\"imgurl\")");
            this.fileIdx = JsonFields.getJsonString(this, "fileidx", "obj.getString(\"fileidx\")");
            // The thread is started as soon as imageUrl and fileIdx are set, while the remaining
            // fields are still being parsed.
            new DownloadThread(this, 0).start();
            String userId = getJson().getString("userid");
            this.userId = userId;
            this.boardIdx = JsonFields.getJsonString(this, "boardidx", "obj.getString(\"boardidx\")");
            String rawName = JsonFields.getJsonString(this, "file_name", "obj.getString(\"file_name\")");
            // trim leading and trailing whitespace from the file name
            int end = rawName.length() - 1;
            // Scans inward from both ends. For "  a b ", start stops at 2 and end at 4, giving "a
            // b"; an empty or all-whitespace name ends with start past end and yields "".
            int start = 0;
            boolean startFound = false;
            while (start <= end) {
                char charAt = rawName.charAt(!startFound ? start : end);
                // Both tests are combined so that Unicode space characters that isWhitespace
                // rejects, such as the no-break space, are trimmed too.
                boolean isWhitespace = Character.isWhitespace(charAt) || Character.isSpaceChar(charAt);
                if (!startFound) {
                    if (!isWhitespace) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else if (!isWhitespace) {
                    break;
                } else {
                    end--;
                }
            }
            this.fileName = rawName.subSequence(start, end + 1).toString();
            String sizeText = getJson().getString("size");
            // A size that is not a whole number throws NumberFormatException here, which aborts
            // the rest of the parse.
            this.fileSize = Long.parseLong(sizeText);
            this.buyId = JsonFields.getJsonString(this, "buyid", "obj.getString(\"buyid\")");
            this.adult = JsonFields.getJsonString(this, "adult", "obj.getString(\"adult\")");
            this.expireDate = JsonFields.getJsonString(this, "expiredate", "obj.getString(\"expiredate\")");
            this.duration = JsonFields.getJsonString(this, "duration", "obj.getString(\"duration\")");
            // An empty "w" or "h" becomes "0"; any other value is read through JsonFields.
            this.width = "".equals(getJson().getString("w")) ? "0" : JsonFields.getJsonString(this, "w", "obj.getString(\"w\")");
            this.height = "".equals(getJson().getString("h")) ? "0" : JsonFields.getJsonString(this, "h", "obj.getString(\"h\")");
            this.category = JsonFields.getJsonString(this, "cate", "obj.getString(\"cate\")");
            this.subCategory = JsonFields.getJsonString(this, "cate2", "obj.getString(\"cate2\")");
            if (getJson().has("cursize")) {
                this.downloadedSize = getJson().getLong("cursize");
            }
            if (getJson().has("currentplaytime")) {
                this.playTime = getJson().getLong("currentplaytime");
            }
            if (AppUtils.instance == null) {
                AppUtils.instance = new AppUtils();
            }
            this.downloadDir = AppUtils.getStoragePath();
            if (Build.VERSION.SDK_INT >= 30) {
                PlaylistCache playlistCache = PlaylistCache.instance;
                if (playlistCache == null) {
                    playlistCache = new PlaylistCache();
                    PlaylistCache.instance = playlistCache;
                }
                String name = this.fileName;
                // From API 30 the media lookup by file name replaces the File check, and a
                // non-empty result is parsed as the stored length.
                String storedSize = playlistCache.queryMediaFile(name, true);
                if (!"".equals(storedSize)) {
                    if (this.fileSize <= Long.parseLong(storedSize)) {
                        this.status = 4;
                    }
                    this.downloadedSize = Long.parseLong(storedSize);
                } else if (this.fileSize <= this.downloadedSize) {
                    this.status = 7;
                }
            } else {
                File file = new File(this.downloadDir, this.fileName);
                if (file.exists()) {
                    if (this.fileSize <= file.length()) {
                        this.status = 4;
                    }
                    this.downloadedSize = file.length();
                } else if (this.fileSize <= this.downloadedSize) {
                    this.status = 7;
                }
            }
            // Status 4 is never replaced here because checkExpired returns 0 for it; any other
            // status becomes 6 once expired or when expireDate is "-1".
            if (checkExpired() != 0) {
                this.status = 6;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Lighter parse for list entries. The name is kept untrimmed, no DownloadThread is started,
     * width and height are taken as given and cursize is not read. Below API 30, progress comes
     * only from the local file, so status 7 is not set there.
     */
    public final void parseSummary(JSONObject obj) {
        try {
            this.json = obj;
            this.imageUrl = JsonFields.getJsonString(this, "imgurl", "obj.getString(\"imgurl\")");
            this.userId = JsonFields.getJsonString(this, "userid", "obj.getString(\"userid\")");
            this.boardIdx = JsonFields.getJsonString(this, "boardidx", "obj.getString(\"boardidx\")");
            String sizeText = getJson().getString("size");
            this.fileSize = Long.parseLong(sizeText);
            this.fileName = JsonFields.getJsonString(this, "file_name", "obj.getString(\"file_name\")");
            this.fileIdx = JsonFields.getJsonString(this, "fileidx", "obj.getString(\"fileidx\")");
            this.buyId = JsonFields.getJsonString(this, "buyid", "obj.getString(\"buyid\")");
            this.adult = JsonFields.getJsonString(this, "adult", "obj.getString(\"adult\")");
            this.expireDate = JsonFields.getJsonString(this, "expiredate", "obj.getString(\"expiredate\")");
            this.duration = JsonFields.getJsonString(this, "duration", "obj.getString(\"duration\")");
            this.width = JsonFields.getJsonString(this, "w", "obj.getString(\"w\")");
            this.height = JsonFields.getJsonString(this, "h", "obj.getString(\"h\")");
            this.category = JsonFields.getJsonString(this, "cate", "obj.getString(\"cate\")");
            this.subCategory = JsonFields.getJsonString(this, "cate2", "obj.getString(\"cate2\")");
            if (AppUtils.instance == null) {
                AppUtils.instance = new AppUtils();
            }
            this.downloadDir = AppUtils.getStoragePath();
            if (Build.VERSION.SDK_INT >= 30) {
                PlaylistCache playlistCache = PlaylistCache.instance;
                if (playlistCache == null) {
                    playlistCache = new PlaylistCache();
                    PlaylistCache.instance = playlistCache;
                }
                String name = this.fileName;
                String storedSize = playlistCache.queryMediaFile(name, true);
                if (!"".equals(storedSize)) {
                    if (this.fileSize <= Long.parseLong(storedSize)) {
                        this.status = 4;
                    }
                    this.downloadedSize = Long.parseLong(storedSize);
                } else if (this.fileSize <= this.downloadedSize) {
                    this.status = 7;
                }
            } else {
                File file = new File(this.downloadDir, this.fileName);
                if (file.exists()) {
                    if (this.fileSize <= file.length()) {
                        this.status = 4;
                    }
                    this.downloadedSize = file.length();
                }
            }
            if (checkExpired() != 0) {
                this.status = 6;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts the download with a type-2 DownloadThread unless three conditions all hold: useData
     * is on, mobile data has not been allowed yet and getNetworkType is not 1. In that case it
     * shows a confirmation dialog and returns without starting.
     */
    public final void startWithNetworkCheck() {
        AppUtils appUtils = AppUtils.instance;
        if (appUtils == null) {
            appUtils = new AppUtils();
            AppUtils.instance = appUtils;
        }
        if (appUtils.useData) {
            AppUtils appUtils2 = AppUtils.instance;
            if (appUtils2 == null) {
                appUtils2 = new AppUtils();
                AppUtils.instance = appUtils2;
            }
            if (!appUtils2.mobileDataAllowed) {
                AppUtils appUtils3 = AppUtils.instance;
                if (appUtils3 == null) {
                    appUtils3 = new AppUtils();
                    AppUtils.instance = appUtils3;
                }
                if (appUtils3.getNetworkType() != 1) {
                    // The type-1 listener starts the download and allows mobile data, while the
                    // type-0 listener marks the task done; the type-1 listener is passed to the
                    // dialog before the type-0 one.
                    DialogClickListener dialogClickListener = new DialogClickListener(this, 1);
                    DialogClickListener dialogClickListener2 = new DialogClickListener(this, 0);
                    AppUtils appUtils4 = AppUtils.instance;
                    if (appUtils4 == null) {
                        appUtils4 = new AppUtils();
                        AppUtils.instance = appUtils4;
                    }
                    appUtils4.showConfirmDialog("이동통신망 사용 알림", "무선랜(WiFi)에 연결되지 않았습니다.\n이동통신망(4G/5G) 데이터로 사용 하시겠습니까?", dialogClickListener, dialogClickListener2);
                    return;
                }
            }
        }
        new DownloadThread(this, 2).start();
    }

    // Takes the status of the item with the same fileIdx in the download list, if there is one
    public final void updateStatus(ArrayList<DownloadItem> downloadList) {
        // The first match in list order wins, and a list with no matching fileIdx leaves the
        // status unchanged.
        for (DownloadItem other : downloadList) {
            if (this.fileIdx.equals(other.fileIdx)) {
                this.status = other.status;
                return;
            }
        }
    }

    // rethrows checked JSON errors without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Nothing is ever returned; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...), which ends the catch block for the compiler.
        throw (T) thrown;
    }
}
