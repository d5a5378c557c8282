/*
 * Handles clicks on MainActivity's list toolbar buttons. The action value fixed at construction
 * picks one of eight branches. Actions 0 to 2 point the shared adapter at either the download list
 * or the player's playlist and set its mode. The delete, select-all and clear branches later read
 * that mode to decide which list to change. Selection is a selected flag on each item. Those
 * branches read or set the flags, save the result through PlaylistCache, and then post a refresh
 * task to the UI thread.
 */
package app.bridge

import android.app.Activity
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import android.view.View
import app.util.NotifyRunnable
import com.valrevan.aosdown.MainActivity
import androidx.core.app.ActivityCompat
import java.io.File

/**
 * action is never reassigned, so each instance always runs the same branch of onClick.
 */
class ListActionClickListener(val activity: MainActivity, val action: Int): View.OnClickListener {
    override fun onClick(v: View) {
        when(action){
            1->{ // 다운완료 목록 표시
                // Modes 0 and 1 share downloadList, so the adapter mode alone decides which entries
                // appear.
                activity.m_adapter.mode = 1
                activity.m_adapter.items = activity.downloadList
                activity.m_adapter.refresh()
                activity.showDownloadList(true)
            }

            0->{ // 다운로드 목록 표시
                activity.m_adapter.mode = 0
                activity.m_adapter.items = activity.downloadList
                activity.m_adapter.refresh()
                activity.showDownloadList(true)
            }

            2->{ // 재생목록 표시
                activity.m_adapter.mode = 2
                // Mode 2 makes the later delete, select-all and clear branches work on the
                // player's playlist instead of downloadList.
                activity.m_adapter.items = activity.getPlayerView().m_playList
                activity.m_adapter.refresh()
                activity.showDownloadList(true)
            }

            3->{ // 다운로드 추가
                activity.getWebView().visibility = View.VISIBLE
                activity.downsaveView.visibility = View.GONE
            }

            4->{ // 편집버튼 클릭
                // Button text equal to "편집" turns edit mode on. Any other text turns it off, so
                // the button acts as a toggle.
                if( activity.savelistEditButton.text == "편집") activity.setEditMode(true)
                else  activity.setEditMode(false)
            }

            5->{ // 삭제
                val rlt = activity.m_adapter
                // Walking backwards keeps removeAt from shifting entries not yet visited. For
                // example, with items A(selected), B, C(selected), index 2 removes C, index 1
                // skips B and index 0 removes A. A forward walk would skip the entry after each
                // removal.
                for( idx in rlt.items.size - 1 downTo 0) {
                    if (rlt.items[idx].selected) {
                        val cache = rlt.playlistCache
                        // A selected item is kept when the player view is shown and its playlist
                        // holds a ready entry with the same fileIdx. continue leaves the item and
                        // its flag in place until the clearing loop below.
                        if( cache != null ){ // 재생목록에서 준비된 항목은 삭제하지 않음
                            val fileIdx = rlt.items[idx].fileIdx
                            val ma = cache.activity
                            var delCheck = false
                            if (ma.getPlayerView().isShown) {
                                for (psi_idx in 0 .. ma.getPlayerView().m_playList.size - 1) {
                                    if (ma.getPlayerView().m_playList[psi_idx].ready && ma.getPlayerView().m_playList[psi_idx].fileIdx == fileIdx) {
                                        delCheck = true
                                        break
                                    }
                                }
                            }
                            if (delCheck) continue
                        }
                        // Items with status 3 are never deleted or removed from the list, even
                        // when selected.
                        if (rlt.items[idx].status != 3) {
                            // In mode 2 only the entry in items is removed. The media file, the
                            // cache file and any other playlist entries are left alone.
                            if (rlt.mode != 2) { // 재생목록에선 비디오 파일 지우면 안됨
                                val cache = rlt.playlistCache
                                if (cache != null) {
                                    val fileIdx = rlt.items[idx].fileIdx
                                    val ma = cache.activity
                                    // Every playlist entry sharing the item's fileIdx is removed,
                                    // again walking backwards. The playlist is then saved, so the
                                    // stored copy no longer lists the file deleted below.
                                    for (psi_idx in ma.getPlayerView().m_playList.size - 1 downTo 0) {
                                        if (ma.getPlayerView().m_playList[psi_idx].fileIdx == fileIdx) {
                                            ma.getPlayerView().m_playList.removeAt(psi_idx)
                                        }
                                    }
                                    // The instance is created lazily before each static save call.
                                    // The same pattern appears wherever PlaylistCache is used in
                                    // this listener.
                                    if (PlaylistCache.instance == null)
                                        PlaylistCache.instance = PlaylistCache()
                                    PlaylistCache.savePlaylist(ma.getPlayerView().m_playList)
                                }
                                val item = rlt.items[idx]
                                val context = item.context
                                if (Build.VERSION.SDK_INT >= 30) { // API 30 이상은 ContentResolver로 삭제
                                    try {
                                        if (PlaylistCache.instance == null) {
                                            PlaylistCache.instance = PlaylistCache()
                                        }
                                        val pc = PlaylistCache.instance!!
                                        // The media entry is looked up by file name, and its
                                        // result is parsed as a content URI for the resolver
                                        // delete.
                                        var url: String = pc.queryMediaFile(item.fileName, false)
                                        val uri = Uri.parse(url)
                                        if (uri != Uri.parse("")) {
                                            (context as Activity).contentResolver.delete(uri,null,null)
                                        }
                                    } catch (e: RecoverableSecurityException) {
                                        // 권한이 충분하지 않은데 그걸 복구할 수 있는 예외인 경우에는 예외 객체에서 IntentSender 를 빼내서 사용자에게 권한을 달라고 요청해야 합니다.
                                        val intentSender =
                                            e.userAction.actionIntent.intentSender
                                        // The user is asked for permission with request code 200,
                                        // and the result returns to the activity. This branch does
                                        // not retry the delete, yet the item is still removed from
                                        // the list further down.
                                        ActivityCompat.startIntentSenderForResult(
                                            context as Activity,
                                            intentSender,
                                            200,
                                            null,
                                            0,
                                            0,
                                            0,
                                            null
                                        )
                                    }
                                } else { // 그 외에는 파일을 직접 삭제
                                    // Below API 30 the file is addressed directly as
                                    // downloadDir/fileName. The result of delete is not checked.
                                    val doc = File(item.downloadDir, item.fileName)
                                    if (doc.exists()) doc.delete()
                                }
                                // The cache file is named by fileIdx inside the app cache
                                // directory. It is removed on both API paths.
                                val cacheFile =
                                    File(item.context.cacheDir.absolutePath, rlt.items[idx].fileIdx)
                                if (cacheFile.exists()) cacheFile.delete()
                            }
                            rlt.items.removeAt(idx)
                        }
                    }
                }
                // This clears the flags on the items that survived, namely the skipped ready items
                // and the status-3 items.
                for( idx in rlt.items.size - 1 downTo 0) {
                    rlt.items[idx].selected = false
                }
                // The list is saved with the call that matches its kind: savePlaylist for the
                // playlist in mode 2, saveList for downloadList otherwise.
                if ( rlt.mode == 2) {
                    if( PlaylistCache.instance == null )
                        PlaylistCache.instance = PlaylistCache()
                    PlaylistCache.savePlaylist(rlt.items)
                } else {
                    if( PlaylistCache.instance == null )
                        PlaylistCache.instance = PlaylistCache()
                    PlaylistCache.saveList(rlt.items)
                }
                val context = rlt.context
                (context as Activity).runOnUiThread(NotifyRunnable(rlt, 13))
                // This runs after the removals because they can shift the playing item's position.
                activity.getPlayerView().findPlayingIndex() // 현재 재생중인 ListView Index 검색.
                activity.updateStorageInfo()
            }

            6->{  // 전부 선택
                val rlt = activity.m_adapter
                // In edit mode this button selects everything the current filter shows. Otherwise
                // it plays the items already selected.
                if (rlt.editMode) { // 선택 모드: 필터에 맞는 항목을 모두 선택
                    if (rlt.mode == 2) {
                        for (idx in activity.getPlayerView().m_playList.size - 1 downTo 0) {
                            val view = activity.getPlayerView()
                            // "전체" selects every entry. "기타" selects entries whose category is
                            // none of the five named. Any other category selects exact matches.
                            if (rlt.category == "전체") view.m_playList[idx].selected = true
                            else if (rlt.category == "기타") {
                                if (view.m_playList[idx].category != "영화" && view.m_playList[idx].category != "드라마" && view.m_playList[idx].category != "동영상" && view.m_playList[idx].category != "애니" && view.m_playList[idx].category != "유아") {
                                    view.m_playList[idx].selected = true
                                }
                            } else if (rlt.category.equals(view.m_playList[idx].category)) {
                                view.m_playList[idx].selected = true
                            }

                        }
                        (activity as Activity).runOnUiThread(MainActivityTask(activity, 4))
                    } else {
                        val itms = activity.downloadList
                        for (idx in itms.size - 1 downTo 0) {
                            var stch = false
                            // Mode 0 takes entries whose status is not 4. Mode 1 takes those whose
                            // status is 4. The category filter then applies as in the playlist
                            // branch.
                            if(rlt.mode == 0 ) stch = itms[idx].status != 4
                            else stch = itms[idx].status == 4
                            if (stch) {
                                if (rlt.category == "전체") itms[idx].selected = true
                                else if (rlt.category == "기타") {
                                    if (itms[idx].category != "영화" && itms[idx].category != "드라마" && itms[idx].category != "동영상" && itms[idx].category != "애니" && itms[idx].category != "유아") {
                                        itms[idx].selected = true
                                    }
                                } else if (rlt.category == itms[idx].category) {
                                    itms[idx].selected = true
                                }
                            }
                        }
                        (activity as Activity).runOnUiThread(
                            MainActivityTask(
                                activity,
                                5
                            )
                        )
                    }
                } else { // 선택된 항목을 재생목록에 추가한 뒤 첫 선택 항목부터 재생
                    // This holds the fileIdx of the first selected item in list order. It is used
                    // to choose where playback starts.
                    var selectedfileIdx: String = ""
                    val itms = activity.downloadList
                    // A forward walk keeps the added items in downloadList order.
                    for (idx in 0 .. itms.size - 1) {
                        if (itms[idx].selected) {
                            if (selectedfileIdx == "") selectedfileIdx = itms[idx].fileIdx
                            val view = activity.getPlayerView()
                            view.addToPlaylist(itms[idx])
                        }
                    }
                    // Playback starts at the first selected file's playlist position, even though
                    // later selections were also added.
                    val psi = activity.getPlayerView().indexOfFile(selectedfileIdx)
                    activity.getPlayerView().playAt(psi)
                    activity.getPlayerView().setVisibility(View.VISIBLE)
                    activity.getPlayerView().m_orien.enable()

                    // Selection flags are cleared and the UI is refreshed. The extended playlist
                    // is then saved.
                    for( idx in itms.size - 1 downTo 0) {
                        itms[idx].selected = false
                    }
                    (activity as Activity).runOnUiThread(MainActivityTask(activity, 6))

                    if( PlaylistCache.instance == null )
                        PlaylistCache.instance = PlaylistCache()
                    PlaylistCache.savePlaylist(activity.getPlayerView().m_playList)
                }
            }

            else->{ // 전부 미선택
                // Any action value outside 0 to 6 clears the selection of the list the adapter
                // mode points at.
                val rlt = activity.m_adapter
                if( rlt.mode == 2) {
                    for (idx in activity.getPlayerView().m_playList.size - 1 downTo 0) {
                        activity.getPlayerView().m_playList[idx].selected = false
                    }
                } else {
                    val itms = activity.downloadList
                    for (idx in itms.size - 1 downTo 0) {
                        itms[idx].selected = false
                    }
                }
                (activity as Activity).runOnUiThread(MainActivityTask(activity, 7))
            }
        }
    }
}
