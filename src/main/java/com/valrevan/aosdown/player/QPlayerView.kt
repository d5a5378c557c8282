/*
 * Embeds an ExoPlayer in a FrameLayout and draws its own controls, info text and a sliding
 * playlist panel over the video instead of the library controller. The playlist fills through
 * addToPlaylist or loadPlaylist. playAt picks an entry, marks it ready and either takes a saved
 * local file or starts a download or a data-use confirmation. setVideoSrc then loads the media and
 * starts a one-second progress loop through m_timer. m_playIdx and m_playList are shared by nearly
 * every method, so m_playIdx must point at a real entry before pause, updateProgress or
 * setFullscreen can do their work.
 */
package com.valrevan.aosdown.player

import androidx.core.view.WindowCompat
import android.view.WindowInsetsController
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.util.Rational
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.AlphaAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.core.view.ViewCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.support.AppUtils
import appcore.ListTouchListener
import appcore.OrienHelper
import app.callback.ValueCallback
import com.valrevan.aosdown.MainActivity
import com.valrevan.aosdown.R
import com.valrevan.aosdown.UTIL.QImageButton
import app.download.DownloadItem
import download.ItemTouchCallback
import handler.TimerHandler
import app.io.FileIo
import java.io.File
import kotlin.jvm.internal.Ref
import app.bridge.DialogClickListener
import app.bridge.Holder
import app.bridge.MainActivityTask
import app.bridge.PlaylistCache
import app.bridge.ToastRunnable
import org.json.JSONArray
import org.json.JSONException
import playerui.ControlVisibilityRunnable
import playerui.DownloadTask
import playerui.GestureHandler
import playerui.GestureListener
import playerui.ListAnimationListener
import playerui.OnPlayerListCallback
import playerui.PlaybackConfirm
import playerui.PlayerClickListener
import playerui.PlayerEventListener
import playerui.PlayerSeekListener
import app.player.PlayerViewListener
import playerui.PlaylistAdapter
import playerui.PlaylistCallback
import playerui.ProgressTask
import playerui.UiUpdateListener
import playerui.UiUpdateTask

/**
 * Must be built with an Activity as context, because m_activity casts it during field
 * initialisation. The attached PlayerViewListener must be a PlaylistCache, because several methods
 * cast it to reach the activity.
 */
class QPlayerView : FrameLayout {

    /**
     * While true, the periodic update in scheduleSeekUpdate stops moving the seek bar, so it does
     * not fight the user's drag.
     */
    var m_isSeekTouch = false
    var m_playerViewListener: PlayerViewListener? = null
    var m_touchX = 0
    var m_touchY = 0
    /**
     * Pending gesture offset in milliseconds. handleSingleTap adds it to the current position, and
     * seekTo resets it to 0.
     */
    var m_curSeek: Long = 0
    var m_isVolumeMode = false
    var m_isBrightMode = false
    var m_isLock = false
    /**
     * When set, the next single tap applies m_curSeek instead of toggling the controls.
     */
    var m_isSeekMode = false
    @JvmField var m_isFullScreen = false
    /**
     * Set when a touch was already consumed; the next single tap only clears it and the seek mode.
     */
    var m_isTouchHandled = false
    var m_isReverse = false
    var m_isTouchMoved = false
    var m_isDoubleTap = false
    var m_startVolume = 0
    var m_isStarted = false
    var m_startBright = 0
    /**
     * playAt resets this to false. While it is false, updateProgress limits the seek bar to the
     * part already saved locally.
     */
    var m_isFullLoaded = false
    var cur: Long = 0
    var m_isAnimating = false
    var m_isInfoMode = false
    /**
     * In picture-in-picture, setVideoSrc skips the layout update and setFullscreen(false, ...)
     * leaves the layout alone.
     */
    var m_isPipmode = false
    /**
     * The 15 is only a starting value; the constructor replaces it with the music stream's
     * maximum.
     */
    var maxVolume = 15
        private set
    /**
     * -1 means no entry was chosen yet. stopPlayback checks for it, and pause relies on its try
     * block.
     */
    var m_playIdx: Int = -1
    /**
     * Reused by every enterPip call; setAspectRatio changes this builder in place.
     */
    val mPictureInPictureParamsBuilder: PictureInPictureParams.Builder = PictureInPictureParams.Builder()
    var m_playList: ArrayList<DownloadItem> = ArrayList()
    /**
     * The same instance goes to the adapter and is exposed through m_onPlayerListCallback.
     */
    private val playlistCallback: PlaylistCallback = PlaylistCallback(this)
    /**
     * Message code for the self-rescheduling progress update in scheduleSeekUpdate.
     */
    val SEND_SEEK: Int = 1
    /**
     * Message code that handleSingleTap sends three seconds after each tap.
     */
    val HIDE_CONTROL: Int = 2
    /**
     * Runs on the main looper, so its messages can touch views.
     */
    val m_timer: TimerHandler = TimerHandler(this, Looper.getMainLooper(), 2)
    val m_activity: Activity = context as Activity
    /**
     * Nullable: onTouchEvent skips gesture handling while it is null.
     */
    var m_gestureDetector: GestureListener? = GestureListener(this, context, GestureHandler(this))
    @JvmField var m_orien: OrienHelper = OrienHelper(context)
    lateinit var m_AudioManager: AudioManager
    lateinit var m_player: ExoPlayer
    lateinit var m_exoPlayerView: PlayerView
    lateinit var m_default_controller: FrameLayout
    lateinit var m_info_controller: LinearLayout
    lateinit var m_seekBar: SeekBar
    lateinit var m_curDuration: TextView
    lateinit var m_duration: TextView
    lateinit var m_playerMiddleLayout: LinearLayout
    lateinit var m_infoTextView: TextView
    lateinit var m_title: TextView
    lateinit var m_btnClose: QImageButton
    lateinit var m_btnPlay: QImageButton
    lateinit var m_btnSeekFastFoward: QImageButton
    lateinit var m_btnSeekReWind: QImageButton
    lateinit var m_btnOrien: QImageButton
    lateinit var m_btnPip: QImageButton
    lateinit var m_btnPrev: QImageButton
    lateinit var m_btnNext: QImageButton
    lateinit var m_btnMute: QImageButton
    lateinit var m_btnViewMode: QImageButton
    lateinit var m_btnUnLock: QImageButton
    lateinit var m_btnLock: QImageButton
    lateinit var m_btn_player_list: QImageButton
    lateinit var m_btnClickListener: PlayerClickListener
    lateinit var m_btn_playerlist_edit: Button
    lateinit var m_btn_playerlist_del: Button
    lateinit var m_layout_playerlist_del: LinearLayout
    lateinit var m_list_controller: LinearLayout
    lateinit var m_playlistView: RecyclerView
    lateinit var m_playlistAdapter: PlaylistAdapter

    companion object {
        const val DEFAULT_ZERO = 0

        // Single tap on the player: applies a pending gesture seek or toggles the controls.
        @JvmStatic
        fun handleSingleTap(view: QPlayerView) {
            val timer = view.m_timer
            val hideControl = view.HIDE_CONTROL
            // Removing first keeps only one hide message pending, so every tap restarts the
            // three-second countdown.
            timer.removeMessages(hideControl)
            val message = timer.obtainMessage(hideControl)
            timer.sendMessageDelayed(message, 3000L)
            // The info text is cleared on each tap unless info mode is on.
            if (!view.m_isInfoMode) {
                view.setInfoText("")
            }
            if (view.m_isSeekMode) {
                // Works in seconds, because the seek bar max is in seconds. For example, at 100 s
                // with m_curSeek -15000 the result is 85; -150000 would give -50, which is clamped
                // to 0.
                val position = view.m_player.currentPosition / 1000L
                var seek = view.m_curSeek / 1000L + position
                if (seek < 0L) {
                    seek = 0L
                }
                if (seek > view.m_seekBar.getMax()) {
                    seek = view.m_seekBar.getMax().toLong()
                }
                view.seekTo(seek)
                view.m_isSeekMode = false
                view.m_isTouchHandled = false
            } else if (view.m_isTouchHandled) {
                view.m_isSeekMode = false
                view.m_isTouchHandled = false
            } else if (!view.m_isInfoMode) {
                // When locked, only the lock button is toggled; the full controller stays as it
                // is.
                if (view.m_isLock) {
                    view.setControlsVisible(!view.m_btnLock.isShown, true)
                } else {
                    view.setControlsVisible(!view.m_default_controller.isShown, true)
                }
            }
        }
    }

    @OptIn(UnstableApi::class)
    constructor(ctx: Context, set: AttributeSet?) : super(ctx, set, DEFAULT_ZERO, DEFAULT_ZERO) {

        // Buffer limits in milliseconds: at least 2000, at most 8000, playback starts after 1000,
        // and after a rebuffer again after 1000.
        val defaultLoadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(2000, 8000, 1000, 1000)
            .build()
        val playerEventListener = PlayerEventListener(this)

        // The orientation helper gets its own new PlaylistCallback, separate from the
        // playlistCallback field.
        m_orien.listener = PlaylistCallback(this)
        m_AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume gestures work in the steps of this stream, so maxVolume caps setCurVol values.
        maxVolume = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        val renderersFactory = DefaultRenderersFactory(m_activity)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        m_player = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(defaultLoadControl)
            .build()

        m_exoPlayerView = PlayerView(context)
        m_exoPlayerView.setBackgroundColor(Color.TRANSPARENT)
        addView(m_exoPlayerView)

        m_exoPlayerView.setPlayer(m_player)
        // The built-in controller is turned off; the inflated layouts below take its place.
        m_exoPlayerView.setUseController(false)
        m_player.addListener(playerEventListener)

        m_default_controller = (context as Activity).layoutInflater.inflate(R.layout.player_controller, null) as FrameLayout
        // The main controller starts hidden, while the info overlay stays visible.
        m_default_controller.setVisibility(View.GONE)
        m_info_controller = (context as Activity).layoutInflater.inflate(R.layout.player_info, null) as LinearLayout

        m_exoPlayerView.addView(m_default_controller)
        m_exoPlayerView.addView(m_info_controller)

        // findViewById can find these because both inflated layouts now sit inside
        // m_exoPlayerView, which is a child of this view. These lookups must come after the
        // addView calls above.
        m_seekBar = findViewById<View>(R.id.player_seekbar) as SeekBar
        m_curDuration = findViewById<View>(R.id.player_cur_duration) as TextView
        m_duration = findViewById<View>(R.id.player_duration) as TextView
        m_playerMiddleLayout = findViewById<View>(R.id.player_middle_layout) as LinearLayout
        m_infoTextView = findViewById<View>(R.id.player_text_info) as TextView
        m_title = findViewById<View>(R.id.player_title) as TextView
        m_btnClose = findViewById<View>(R.id.player_close) as QImageButton
        m_btnPlay = findViewById<View>(R.id.player_play) as QImageButton
        m_btnSeekFastFoward = findViewById<View>(R.id.player_fastfoward) as QImageButton
        m_btnSeekReWind = findViewById<View>(R.id.player_rewind) as QImageButton
        m_btnOrien = findViewById<View>(R.id.player_orien) as QImageButton
        m_btnPip = findViewById<View>(R.id.player_pip) as QImageButton
        m_btnPrev = findViewById<View>(R.id.player_prev) as QImageButton
        m_btnNext = findViewById<View>(R.id.player_next) as QImageButton
        m_btnMute = findViewById<View>(R.id.player_mute) as QImageButton
        m_btnViewMode = findViewById<View>(R.id.player_view_mode) as QImageButton
        m_btnUnLock = findViewById<View>(R.id.player_unlock) as QImageButton
        m_btnLock = findViewById<View>(R.id.player_lock) as QImageButton
        m_btn_player_list = findViewById<View>(R.id.btn_player_list) as QImageButton
        // Hidden until setFullscreen(true, ...) shows it.
        m_btn_player_list.setVisibility(View.GONE)

        // One shared listener serves every control button below.
        m_btnClickListener = PlayerClickListener(this, 2)
        m_seekBar.setOnSeekBarChangeListener(PlayerSeekListener(this))
        m_btnClose.setOnClickListener(m_btnClickListener)
        m_btnPlay.setOnClickListener(m_btnClickListener)
        m_btnSeekFastFoward.setOnClickListener(m_btnClickListener)
        m_btnSeekReWind.setOnClickListener(m_btnClickListener)
        m_btnOrien.setOnClickListener(m_btnClickListener)
        m_btnPip.setOnClickListener(m_btnClickListener)
        m_btnPrev.setOnClickListener(m_btnClickListener)
        m_btnNext.setOnClickListener(m_btnClickListener)
        m_btnMute.setOnClickListener(m_btnClickListener)
        m_btnViewMode.setOnClickListener(m_btnClickListener)
        m_btnLock.setOnClickListener(m_btnClickListener)
        m_btnUnLock.setOnClickListener(m_btnClickListener)
        m_btn_player_list.setOnClickListener(m_btnClickListener)

        m_btn_playerlist_edit = findViewById<View>(R.id.btn_playerlist_edit) as Button
        m_btn_playerlist_del = findViewById<View>(R.id.btn_playerlist_del) as Button
        m_layout_playerlist_del = findViewById<View>(R.id.layout_playerlist_del) as LinearLayout
        m_list_controller = findViewById<View>(R.id.layout_playlist) as LinearLayout
        m_playlistView = findViewById<View>(R.id.playlist_recyclerView) as RecyclerView

        // The adapter gets m_playList itself, so list edits made here show after a notify call.
        m_playlistAdapter = PlaylistAdapter(context, m_playList)
        val touchHelper = ItemTouchHelper(ItemTouchCallback(m_playlistAdapter))
        touchHelper.attachToRecyclerView(m_playlistView)
        m_playlistAdapter.touchHelperHolder = Holder(touchHelper)
        m_playlistView.setLayoutManager(LinearLayoutManager(context))
        m_playlistView.setAdapter(m_playlistAdapter)

        m_playlistAdapter.callback = playlistCallback
        m_btn_playerlist_edit.setOnClickListener(PlayerClickListener(this, 0))
        m_btn_playerlist_del.setOnClickListener(PlayerClickListener(this, 1))
        m_list_controller.setOnTouchListener(ListTouchListener(this, 1))
    }

    /**
     * Always returns true, so this view keeps every touch it receives even when no detector is
     * set.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val detector = m_gestureDetector
        if (detector != null) {
            detector.onTouchEvent(event!!)
        }
        return true
    }

    fun setOnPlayerListener(listener: PlayerViewListener) {
        m_playerViewListener = listener
    }

    /**
     * Gives outside code the same callback object the playlist adapter uses.
     */
    val m_onPlayerListCallback: OnPlayerListCallback
        get() = playlistCallback

    /**
     * Removes the first entry with the same fileIdx, then appends a fresh copy, so adding an item
     * again moves it to the end. Its status is worked out again from local storage.
     */
    fun addToPlaylist(downloadItem: DownloadItem) {
        val last = m_playList.size - 1
        if (last >= 0) {
            var k = 0
            while (true) {
                if (m_playList[k].fileIdx == downloadItem.fileIdx) {
                    m_playList.removeAt(k)
                    break
                }
                if (k == last) break
                k++
            }
        }
        // A new DownloadItem is built rather than the given one being stored, so later status
        // changes do not reach the caller's object.
        val newItem = DownloadItem(m_activity)
        newItem.status = 1
        newItem.userId = downloadItem.userId
        newItem.category = downloadItem.category
        newItem.boardIdx = downloadItem.boardIdx
        newItem.fileSize = downloadItem.fileSize
        newItem.fileName = downloadItem.fileName
        newItem.fileIdx = downloadItem.fileIdx
        newItem.imageUrl = downloadItem.imageUrl
        newItem.buyId = downloadItem.buyId
        newItem.playTime = downloadItem.playTime
        newItem.adult = downloadItem.adult
        newItem.width = downloadItem.width
        newItem.height = downloadItem.height
        newItem.duration = downloadItem.duration
        newItem.expireDate = downloadItem.expireDate
        newItem.downloadedSize = downloadItem.downloadedSize
        newItem.subCategory = downloadItem.subCategory
        // AppUtils.instance is created first, before the static getStoragePath call.
        if (AppUtils.instance == null) { AppUtils.instance = AppUtils() }
        newItem.downloadDir = AppUtils.getStoragePath()
        // From SDK 30 the size comes from PlaylistCache.queryMediaFile as a string. Otherwise it
        // comes from the file in downloadDir.
        if (Build.VERSION.SDK_INT >= 30) {
            var scopedStorage = PlaylistCache.instance
            if (scopedStorage == null) { scopedStorage = PlaylistCache(); PlaylistCache.instance = scopedStorage }
            val storedSize = scopedStorage.queryMediaFile(newItem.fileName, true)
            if (storedSize != "") {
                // Example: with fileSize 1000 and a stored size of 1000 the status becomes 4; with
                // 400 it stays 1 and downloadedSize becomes 400.
                if (newItem.fileSize <= storedSize.toLong()) newItem.status = 4
                newItem.downloadedSize = storedSize.toLong()
            } else if (newItem.fileSize <= newItem.downloadedSize) newItem.status = 7
        } else {
            val file = File(newItem.downloadDir, newItem.fileName)
            if (file.exists()) {
                if (newItem.fileSize <= file.length()) newItem.status = 4
                newItem.downloadedSize = file.length()
            } else if (newItem.fileSize <= newItem.downloadedSize) newItem.status = 7
        }
        // An expired item gets status 6, whatever the storage check found.
        if (newItem.checkExpired() != 0) newItem.status = 6
        m_playList.add(m_playList.size, newItem)
    }

    /**
     * Returns 0 both for a match in the first place and when nothing matches, so callers cannot
     * tell the two apart.
     */
    fun indexOfFile(fileidx: String): Int {
        var index = 0
        val last = m_playList.size - 1
        if (last >= 0) {
            var k = 0
            while (true) {
                if (m_playList[k].fileIdx == fileidx) {
                    index = k
                    break
                }
                if (k == last) break
                k++
            }
        }
        return index
    }

    fun enterPip() {
        setControlsVisible(false, true)
        // 192:108 has the same proportion as 16:9.
        val ratio = Rational(192, 108)
        mPictureInPictureParamsBuilder.setAspectRatio(ratio).build()
        val params = mPictureInPictureParamsBuilder.build()
        m_activity.enterPictureInPictureMode(params)
    }

    /**
     * Saves the position into the current entry, so playAt or a later resume can use it. The try
     * block absorbs an invalid m_playIdx, such as -1.
     */
    fun pause() {
        m_btnPlay.setImageResource(R.drawable.player_play)
        try {
            val item = m_playList[m_playIdx]
            item.playTime = m_player.currentPosition
        } catch (e1: Exception) { }

        m_player.playWhenReady = false
        val listener = m_playerViewListener
        if (listener != null) {
            (listener as PlaylistCache).activity.updatePipActions(R.drawable.pip_play, "play", 1, 1)
        }
    }

    /**
     * Starts the player and switches both the on-screen button and the picture-in-picture action
     * to pause.
     */
    fun play() {
        m_btnPlay.setImageResource(R.drawable.player_pause)
        m_player.playWhenReady = true
        val listener = m_playerViewListener
        if (listener != null) {
            (listener as PlaylistCache).activity.updatePipActions(R.drawable.pip_pause, "pause", 2, 2)
        }
    }

    /**
     * At the end of the list playAt returns false and changes nothing. The activity task is still
     * posted.
     */
    fun playNext() {
        playAt(m_playIdx + 1)
        val listener = m_playerViewListener
        if (listener != null) {
            val activity = (listener as PlaylistCache).activity
            activity.runOnUiThread(MainActivityTask(activity, 16))
        }
    }

    /**
     * Returns true only when the user is not logged in. Every other path, including starting
     * playback or a download, returns false.
     */
    fun playAt(playIdx: Int): Boolean {
        if (playIdx > m_playList.size - 1) {
            return false
        }
        // Must run before m_playIdx changes, so the old entry's position is saved and the list is
        // written out.
        stopPlayback()
        m_playIdx = playIdx
        m_isStarted = true
        val last = m_playList.size - 1
        if (last >= 0) {
            var k = 0
            while (true) {
                // Clears ready on every item so that only the chosen one is marked;
                // findPlayingIndex relies on that.
                m_playList[k].ready = false
                if (k == last) break
                k++
            }
        }
        m_playList[m_playIdx].ready = true
        m_activity.runOnUiThread(UiUpdateTask(this, 1))
        val item = m_playList[m_playIdx]
        // Refreshes the entry's local-file state before downloadedSize is read below.
        item.checkLocalFile()
        // Path shared with the tasks started below
        val path = Ref.ObjectRef<String>()
        val source: String
        path.element = ""
        m_isFullLoaded = false
        // Data already saved locally is played from the media store query result on SDK 30 and up,
        // or from downloadDir/fileName on older versions.
        if (item.downloadedSize > 0) {
            if (Build.VERSION.SDK_INT >= 30) {
                var scopedStorage = PlaylistCache.instance
                if (scopedStorage == null) {
                    scopedStorage = PlaylistCache()
                    PlaylistCache.instance = scopedStorage
                }
                source = scopedStorage.queryMediaFile(item.fileName, false)
            } else {
                source = "${item.downloadDir}/${item.fileName}"
            }
            path.element = source
            m_activity.runOnUiThread(ProgressTask(this, path, 0))
        } else {
            var askFirst = false
            // Without a login the entry is skipped: a toast is shown, and the next entry is tried
            // only if this view is on screen.
            if (!appUtils().userLogin) {
                appUtils().showToast("로그인 후 이용해주세요.")
                if (isShown) {
                    playNext()
                }
                return true
            }
            // Only entries for which checkExpired returns 0 get past this check. The rest fall
            // through to the expired toast and playNext.
            if (item.downloadedSize > 0 || item.checkExpired() == 0) {
                // Confirmation is needed only when data use is on, mobile data is not allowed, and
                // getNetworkType() is not 1.
                if (appUtils().useData && !appUtils().mobileDataAllowed && appUtils().getNetworkType() != 1) {
                    askFirst = true
                }
                if (askFirst) {
                    val playbackConfirm = PlaybackConfirm(this, item, path)
                    val dialogClickListener = DialogClickListener(this, 1)
                    val utils = appUtils()
                    utils.showConfirmDialog(
                        "이동통신망 사용 알림",
                        "무선랜(WiFi)에 연결되지 않았습니다.\n이동통신망(4G/5G) 데이터로 사용 하시겠습니까?",
                        playbackConfirm,
                        dialogClickListener
                    )
                    // Playback then depends on the dialog: PlaybackConfirm holds the item and the
                    // path holder.
                    return false
                }
                val downloadTask = DownloadTask(this, item, path, 1)
                downloadTask.start()
                return false
            }
            appUtils().showToast("만료된 콘텐츠 입니다.")
            // Skipping recurses through playNext, so a run of expired entries is passed over one
            // after another until a playable one or the end of the list.
            playNext()
        }
        return false
    }

    /**
     * Appends to m_playList without clearing it. The activity must be a MainActivity, because of
     * the downloadList cast.
     */
    fun loadPlaylist() {
        val activity = m_activity
        if (PlaylistCache.instance == null) {
            PlaylistCache.instance = PlaylistCache()
        }
        var loginState = AppUtils.instance
        if (loginState == null) {
            loginState = AppUtils()
            AppUtils.instance = loginState
        }
        // If the user is not logged in or the file is missing, the text stays empty. JSONArray
        // then throws JSONException, the catch ends the method, and no toast is shown.
        var text = ""
        if (loginState.userLogin) {
            if (AppUtils.instance == null) { AppUtils.instance = AppUtils() }
            val file = File("${AppUtils.getStoragePath()}/playlist.json")
            if (file.exists()) text = FileIo.readText(file)
        }
        try {
            val savedItems = JSONArray(text)
            var k = 0
            while (true) {
                if (k >= savedItems.length()) break
                val jsonObject = savedItems.getJSONObject(k)
                val downloadItem = DownloadItem(activity)
                downloadItem.parseDetail(jsonObject)
                downloadItem.updateStatus((activity as MainActivity).downloadList)
                // Entries whose updated status is 7 are left out of the list.
                if (downloadItem.status != 7) {
                    m_playList.add(downloadItem)
                }
                k++
            }
            (context as Activity).runOnUiThread(ToastRunnable(3))
        } catch (e: JSONException) { }
    }

    /**
     * Takes the first entry marked ready. If none is marked, m_playIdx keeps its old value.
     */
    fun findPlayingIndex() {
        val last = m_playList.size - 1
        if (last >= 0) {
            var k = 0
            while (true) {
                if (m_playList[k].ready) {
                    m_playIdx = k
                    return
                }
                if (k == last) break
                k++
            }
        }
    }

    /**
     * Takes seconds. It clamps only above the seek bar max, moves the bar and label first, and
     * then seeks the current media item in milliseconds.
     */
    fun seekTo(seconds: Long) {
        var target = seconds
        try {
            // Seeks are dropped while the player is buffering.
            if (m_player.playbackState == Player.STATE_BUFFERING) return
            if (target > m_seekBar.getMax()) target = m_seekBar.getMax().toLong()
            m_curSeek = 0
            setSeek(target.toInt())
            m_player.seekTo(m_player.currentMediaItemIndex, target * 1000L)
        } catch (e: Exception) { }
    }

    /**
     * Refreshes progress now, then queues SEND_SEEK one second later. If the first block throws,
     * it returns without queueing, so no new message is sent from here.
     */
    fun scheduleSeekUpdate() {
        try { updateProgress(); if (m_player.isPlaying && !m_isSeekTouch) setSeek((m_player.currentPosition / 1000).toInt()) } catch (e2: Exception) { return }
        try { m_timer.removeMessages(SEND_SEEK); val obtainMessage = m_timer.obtainMessage(SEND_SEEK); m_timer.sendMessageDelayed(obtainMessage, 1000L) } catch (e3: Exception) { }
    }

    /**
     * While the current entry is only partly saved, the seek bar max is limited to the playable
     * part and playback pauses past it. Otherwise the full player duration is used.
     */
    fun updateProgress() {
        try {
            if (!m_isFullLoaded) {
                val status = m_playList[m_playIdx].status
                val downSize = m_playList[m_playIdx].downloadedSize
                if (status != 4 && downSize != 0L) {
                    m_playList[m_playIdx].checkLocalFile()
                    val fileSize = m_playList[m_playIdx].fileSize
                    // Only the downloaded part (minus a margin) can be played
                    val playable = m_player.duration * downSize / fileSize / 1000L * 0.95f
                    if (m_player.duration >= 0) setDuration(playable.toInt(), true)
                    // Until the player knows the length, nothing is known to be past the saved part.
                    if (m_player.duration < 0) return
                    if (playable < currentTime / 1000) { pause() }
                    return
                }
            }
            // A negative (unknown) duration sets the bar max but leaves the duration label
            // unchanged.
            if (m_player.duration < 0) {
                setDuration((m_player.duration / 1000).toInt(), false)
            } else {
                setDuration((m_player.duration / 1000).toInt(), true)
            }
        } catch (e: Exception) { }
    }

    /**
     * With hide false nothing changes for the controls; only an open playlist panel is closed.
     * With hide true the change is applied 250 ms later.
     */
    fun setControlsVisible(visible: Boolean, hide: Boolean) {
        if (m_isLock) {
            m_btnLock.setVisibility(if (visible) View.VISIBLE else View.GONE)
            return
        }
        if (hide) {
            Handler(Looper.getMainLooper()).postDelayed(ControlVisibilityRunnable(this, visible, 0), 250)
        }
        if (m_list_controller.isShown) { animateList(false) }
    }

    /**
     * Example: 3725 s gives 01:02:05. The label is updated only when append is true.
     */
    fun setDuration(duration: Int, append: Boolean) {
        m_seekBar.setMax(duration)
        val rest = duration % 3600
        val str = String.format("%02d:%02d:%02d", duration / 3600, rest / 60, rest % 60)
        if (append) { m_duration.setText(str) }
    }

    fun setFullscreen(fullscreen: Boolean, reverseLandscape: Boolean) {
        val viewModeButton = m_btnViewMode
        val listButton = m_btn_player_list
        val pipButton = m_btnPip
        m_isReverse = reverseLandscape
        m_isFullScreen = fullscreen
        // width and height are strings parsed as integers. Equal or taller dimensions count as
        // portrait.
        val isPortrait = if (Integer.parseInt(m_playList[m_playIdx].width) > Integer.parseInt(m_playList[m_playIdx].height)) 0 else 1
        // The picture-in-picture button appears only when both dimensions are known and non-zero.
        if (Integer.parseInt(m_playList[m_playIdx].width) != 0 && Integer.parseInt(m_playList[m_playIdx].height) != 0) {
            pipButton.setVisibility(View.VISIBLE)
        } else {
            pipButton.setVisibility(View.GONE)
        }
        val listener = m_playerViewListener
        if (listener != null) {
            val activity = (listener as PlaylistCache).activity
            val layoutParams = activity.getPlayerView().layoutParams
            if (fullscreen) {
                activity.getWebView().setVisibility(View.GONE)
                // The player fills the screen.
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                if (isPortrait != 0) {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    // In landscape, orientation helper mode 0 follows the sensor. Any other mode
                    // locks to normal landscape, or to reverse landscape when reverseLandscape is
                    // set.
                    activity.requestedOrientation = if (activity.getPlayerView().m_orien.mode == 0) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        else if (reverseLandscape) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                val content = activity.findViewById<View>(android.R.id.content)
                ViewCompat.setOnApplyWindowInsetsListener(content!!, ValueCallback(24))
                // On SDK 30 and up the status and navigation bars are hidden and come back briefly
                // on a swipe. Older versions use the flag value below instead.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
                    val insetsController = activity.window.insetsController
                    if (insetsController != null) {
                        insetsController.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                        insetsController.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                } else {
                    activity.decorView.setSystemUiVisibility(5894)
                }
            } else if (!activity.getPlayerView().m_isPipmode) {
                activity.getWebView().setVisibility(View.VISIBLE)
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                var config = AppUtils.instance
                if (config == null) {
                    config = AppUtils()
                    AppUtils.instance = config
                }
                // Height in a 16:9 box: a screenWidth of 1080 gives 607.
                layoutParams.height = config.screenWidth * 9 / 16
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                activity.setupSystemUi()
                activity.runOnUiThread(MainActivityTask(activity, 17))
            }
        }
        // The list and view-mode buttons exist only in fullscreen; leaving fullscreen also closes
        // an open list panel.
        if (fullscreen) {
            listButton.setVisibility(View.VISIBLE)
            viewModeButton.setVisibility(View.VISIBLE)
        } else {
            listButton.setVisibility(View.GONE)
            viewModeButton.setVisibility(View.GONE)
            if (m_list_controller.isShown) { animateList(false) }
        }
    }

    /**
     * Leaving edit mode saves the playlist. Either way every selection is cleared before the UI
     * refresh.
     */
    fun setEditMode(editMode: Boolean) {
        m_playlistAdapter.editMode = editMode
        m_playlistAdapter.notifyDataSetChanged()
        if (editMode) {
            m_btn_playerlist_edit.setText("완료")
            m_layout_playerlist_del.setVisibility(View.VISIBLE)
        } else {
            m_btn_playerlist_edit.setText("편집")
            if (PlaylistCache.instance == null) {
                PlaylistCache.instance = PlaylistCache()
            }
            PlaylistCache.savePlaylist(m_playList)
            m_layout_playerlist_del.setVisibility(View.GONE)
        }
        val last = m_playList.size - 1
        if (last >= 0) {
            var k = 0
            while (true) {
                m_playList[k].selected = false
                if (k == last) break
                k++
            }
        }
        (context as Activity).runOnUiThread(UiUpdateTask(this, 0))
    }

    fun animateList(visible: Boolean) {
        // While an animation is running, further calls are ignored; ListAnimationListener receives
        // the target state.
        if (m_isAnimating) return
        m_isAnimating = true
        var config = AppUtils.instance
        if (config == null) {
            config = AppUtils()
            AppUtils.instance = config
        }
        // Slides in from the right edge when shown, out to it when hidden
        var toX: Float = config.screenWidth.toFloat()
        val fromX: Float = if (visible) toX else 0f
        if (visible) {
            toX = 0f
        }
        if (visible) m_list_controller.setVisibility(View.VISIBLE)
        val animation = TranslateAnimation(fromX, toX, 0f, 0f)
        animation.setAnimationListener(ListAnimationListener(visible, this))
        animation.setDuration(300)
        m_list_controller.startAnimation(animation)
    }

    /**
     * Saves the current position into the current entry and stops the player. It then writes the
     * playlist even if that part threw.
     */
    fun stopPlayback() {
        try {
            m_player.playWhenReady = false
            if (m_playIdx != -1) {
                m_playList[m_playIdx].playTime = m_player.currentPosition
            }
            m_player.stop()
        } catch (e1: Exception) { }
        if (PlaylistCache.instance == null) {
            PlaylistCache.instance = PlaylistCache()
        }
        PlaylistCache.savePlaylist(m_playList)
    }

    /**
     * 0 is ignored. Otherwise 40 becomes a window brightness of 0.4, which affects only this
     * activity's window.
     */
    fun setBright(percentage: Int) {
        if (percentage == 0) return
        try {
            val attributes = m_activity.getWindow().getAttributes()
            attributes.screenBrightness = percentage.toFloat() / 100f
            m_activity.getWindow().setAttributes(attributes)
        } catch (e: Exception) { }
    }

    /**
     * Flags 0 change the volume without showing the system volume panel.
     */
    fun setCurVol(volume: Int) {
        // The music stream, the same one used for maxVolume.
        try { m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0) } catch (e: Exception) { }
    }

    /**
     * Fades the info text over one second. It shows the current position as minutes:seconds, for
     * example 125000 ms as 02:05, with a fixed ten-second label; it does not seek.
     */
    fun setDoubletabAnimation(isForward: Boolean) {
        val alphaAnimation = AlphaAnimation(1f, 0f)
        alphaAnimation.setDuration(1000)
        alphaAnimation.setAnimationListener(UiUpdateListener(this))
        val time = currentTime
        if (isForward) {
            val text = String.format("  %02d:%02d  \n  [ + 00:10 ]  \n", (time / 1000) / 60, (time / 1000) % 60)
            setInfoText(text)
        } else {
            val text = String.format("  %02d:%02d  \n  [ - 00:10 ]  \n", (time / 1000) / 60, (time / 1000) % 60)
            setInfoText(text)
        }
        m_infoTextView.startAnimation(alphaAnimation)
    }

    /**
     * Ignored while locked. Text with a newline shows the first line plain and the second line
     * enlarged; any further lines are not shown.
     */
    fun setInfoText(text: String) {
        try {
            if (m_isLock) return
            if (text.indexOf("\n") != -1) {
                // The trailing empty part is dropped. If nothing follows the first newline,
                // lines[1] throws and the catch leaves the old text.
                val lines = text.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val spannableStringBuilder = SpannableStringBuilder(lines[1])
                var config = AppUtils.instance
                if (config == null) {
                    config = AppUtils()
                    AppUtils.instance = config
                }
                // density is dpi/160. At 480 dpi that is 3.0, which gives 27 px on a phone
                // (55*3/6) and 41 px on a tablet (55*3/4).
                val density = config.m_context.getResources().getDisplayMetrics().densityDpi / 160.0f
                val size = if (config.isTablet) 55 * density / 4.0f else 55 * density / 6.0f
                spannableStringBuilder.setSpan(AbsoluteSizeSpan(size.toInt()), 0, lines[1].length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                m_infoTextView.setText(lines[0])
                m_infoTextView.append("\n")
                m_infoTextView.append(spannableStringBuilder)
            } else {
                m_infoTextView.setText(text)
            }
            // The middle button layout shows only while the info text is empty, so info text and
            // buttons never overlap.
            if (text.length == 0) {
                m_playerMiddleLayout.setVisibility(View.VISIBLE)
            } else {
                m_playerMiddleLayout.setVisibility(View.GONE)
            }
        } catch (e: Exception) { }
    }

    /**
     * Replaces the playlist in the player with this single URI and starts playing. It then starts
     * the progress loop and reapplies the fullscreen layout, which needs a valid m_playIdx.
     */
    fun setVideoSrc(src: String) {
        setControlsVisible(false, false)
        val item = MediaItem.fromUri(Uri.parse(src))

        m_player.setMediaItems(listOf(item))
        m_player.prepare()

        play()
        scheduleSeekUpdate()

        if (!m_isPipmode) {
            setFullscreen(m_isFullScreen, m_isReverse)
        }
    }

    /**
     * Moves the seek bar and formats the same seconds as hh:mm:ss. A negative seconds part is
     * shown as 00.
     */
    fun setSeek(seek: Int) {
        m_seekBar.setProgress(seek)
        val rest = seek % 3600
        val secs = rest % 60
        val str = String.format("%02d:%02d:%02d", seek / 3600, rest / 60, if (secs <= 0) 0 else secs)
        m_curDuration.setText(str)
    }

    val currentBright: Int
        get() {
        return try {
            val screenBrightness = m_activity.getWindow().getAttributes().screenBrightness
            // A negative window brightness (no override, so the system level applies) is reported
            // as 50. Otherwise the 0..1 value is scaled to a percentage, and 0 is returned on
            // error.
            if (screenBrightness < 0.0f) 50 else (100 * screenBrightness).toInt()
        } catch (e: Exception) { 0 }
    }

    val curVolume: Int
        get() {
        // Reads the music stream, the same one setCurVol writes. It returns 0 if the read throws.
        return try { m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) } catch (e: Exception) { 0 }
    }

    val currentTime: Long get() = m_player.currentPosition

    /**
     * Reports 0 while the player does not yet know the length, instead of a negative value.
     */
    val duration: Long get() { return if (m_player.duration < 0) 0 else m_player.duration }

    // The shared AppUtils, made on first use like the other AppUtils.instance callers.
    private fun appUtils(): AppUtils {
        var utils = AppUtils.instance
        if (utils == null) {
            utils = AppUtils()
            AppUtils.instance = utils
        }
        return utils
    }
}
