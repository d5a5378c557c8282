/*
 * Runs one download job for a DownloadItem on a background thread, and the mode picks the job.
 * Mode 0 copies the item's image URL into a cache file named by its fileIdx. Any other mode
 * fetches text from the item's "down" info URL, decodes it into an address and starts the item's
 * downloadTask with it.
 */
package app.download

import app.bridge.ToastRunnable
import app.net.UrlTextHelper
import app.codec.CharUtils
import android.app.Activity
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.nio.channels.Channels

class DownloadThread(private val task : DownloadItem, private val mode : Int) : Thread()
{
    override fun run()
    {
	    // Mode 1 and any value other than 0 and 1 run the same steps. They differ only in the code
	    // passed to ToastRunnable (1 or 2) when decoding gives null.
	    when (mode)
	    {
		    0 -> downloadImage()
		    1 -> downloadDatafile()
		    else -> downloadDatafileRepeatedly()
	    }
    }

    private fun downloadImage()
    {
	    var input : InputStream
	    val filename : String

	    try
	    {
		    filename = task.context.cacheDir.absolutePath + "/" + task.fileIdx

		    val url = URL( task.imageUrl )

		    input = url.openStream()
	    }
	    catch ( e : Exception )
	    {
		    // A bad URL or a failure to open the stream ends the thread quietly, before any cache
		    // file is created.
		    return
	    }

	    try
	    {
		    // The nested use blocks close the file, the channel and the input stream even when the
		    // transfer throws. Position 0 with Long.MAX_VALUE copies until the source runs out.
		    input.use { ins ->
			    Channels.newChannel( ins ).use { rbc ->
				    FileOutputStream( filename ).use { fos ->
					    fos.channel.transferFrom( rbc, 0L, Long.MAX_VALUE )
				    }
			    }
		    }
	    }
	    catch ( e : Exception )
	    {
		    // 저장 실패는 무시한다.
	    }
    }

    private fun downloadDatafile()
    {
	    var answer = UrlTextHelper().fetch( task.buildInfoUrl( "down" ) )

	    val address : String? = CharUtils.decode( answer.toCharArray(), answer.length )

	    // The toast must be posted through runOnUiThread because this runs off the UI thread, and
	    // the cast needs task.context to be an Activity.
	    if ( null == address )
	    {
		    (task.context as Activity) .runOnUiThread( ToastRunnable( 1 ) )
		    return
	    }

	    task.downloadTask.start( address )
    }

    private fun downloadDatafileRepeatedly()
    {
	    val answer = UrlTextHelper().fetch( task.buildInfoUrl( "down" ) )

	    val address : String? = CharUtils.decode( answer.toCharArray(), answer.length )

	    if ( null == address )
	    {
		    (task.context as Activity) .runOnUiThread( ToastRunnable( 2 ) )
		    return
	    }

	    task.downloadTask.start( address )
    }
}
