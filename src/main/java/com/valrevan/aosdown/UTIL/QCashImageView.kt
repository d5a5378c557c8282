/*
 * Image view that stores the cache directory and its Activity when built, and posts image changes
 * as a RefreshTask on the UI thread.
 */
package com.valrevan.aosdown.UTIL

import app.tasks.RefreshTask
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

@SuppressLint("AppCompatCustomView")
class QCashImageView(ctx: Context, set: AttributeSet?)
	:	ImageView(ctx, set, DEFAULT_STYLE, 0)
	{
		var m_activity: Activity
		var m_cachedir: String
		
		init
		{
			m_cachedir = context.cacheDir.absolutePath
			// Throws a cast error if the view is inflated with a non-Activity context.
			m_activity = context as Activity
		}
		
		fun setImage(path : String)
		{
			m_activity.runOnUiThread(RefreshTask(this, 11, path))
		}
		
		companion object
		{
			const val DEFAULT_STYLE: Int = 0
		}
}
