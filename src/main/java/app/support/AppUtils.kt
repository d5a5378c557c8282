/*
 * Holds app-wide state around a MainActivity: flags that mirror saved preferences, per-run
 * download and dialog flags, and default screen sizes. It also has helpers for size text, dp
 * conversion, confirm dialogs, toasts and network type. m_context is lateinit, so it must be
 * assigned before any helper that touches it is called. The companion holds a shared instance and
 * builds the storage path from a Storage singleton that it creates on first need.
 */
package app.support

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.Gravity
import android.widget.Toast
import com.valrevan.aosdown.MainActivity
import com.valrevan.aosdown.R
import app.storage.Storage

class AppUtils
{
	lateinit var m_context : MainActivity
	@JvmField var isTablet : Boolean = false
	var counter : Int = 0
	
	@JvmField var prefs : SharedPreferences? = null
	
	// saved in prefs under "usedata", "usepush", "usekid" and "userlogin"
	@JvmField var useData : Boolean = true	// ask before downloading over mobile data
	@JvmField var usePush : Boolean = false
	@JvmField var useKid : Boolean = false
	@JvmField var userLogin : Boolean = false
	
	@JvmField var mobileDataAllowed : Boolean = false	// mobile data allowed for this run
	@JvmField var downloadEnabled : Boolean = true
	@JvmField var askResume : Boolean = true	// offer to resume unfinished downloads
	
	var noDialog : Boolean = false	// 화면에 PopupWindow 등 Dialog 가 없는 상태
	var statusShown : Boolean = false	// 다른곳에서 상태표가 뛰워져있는 상태
	
	var scanControlling : Boolean = false	// 다른 interface(scan)가 직접 조작중인 상태
	var extraState : Boolean = false
	var downloading : Boolean = false	// downloading
	var serverWaiting : Boolean = false	// 서버대기모드

	@JvmField var screenWidth : Int = 1080
	@JvmField var screenHeight : Int = 1920
	
	fun formatSize(bytes : Long) : String
	{
		// Divisors are powers of 1024 from TB down to bytes, and the first one not above the value
		// picks the unit. So 1536 gives "1.5 KB" and 512 gives "512.0 B".
		val divisors = longArrayOf(1099511627776L, 1073741824L, 1048576L, 1024L, 1L)
		val units = arrayOf("TB", "GB", "MB", "KB", "B")
		for (i in divisors.indices)
		{
			if (bytes >= divisors[i])
			{
				return java.lang.String.format("%.1f %s", *arrayOf((if (divisors[i] > 1)bytes.toDouble() / divisors[i] else bytes.toDouble()), units[i]))
			}
		}
		
		// Only values below 1, meaning zero or negative, reach this line, and this result has no
		// space before the unit.
		return "0B"
	}
	
	fun getHundredDpInPx() : Int
	{
		// Adding 0.5 before truncation rounds to the nearest pixel: at density 2.625, 262.5 + 0.5
		// gives 263.
		return (0.5f+100 * m_context.resources.displayMetrics.density).toInt()
	}
	
	fun nextCounter() : Int
	{
		// Returns the value before incrementing, so the first call gives 0.
		return counter++
	}
	
	fun showConfirmDialog (title : String?, message : String?, okone: DialogInterface.OnClickListener?, cancelone: DialogInterface.OnClickListener? )
	{
		// m_context 는 activity 를 가리킨다.
		val builder : AlertDialog.Builder =  AlertDialog.Builder(m_context, R.style.MyDialogTheme)

		builder.setTitle(title).setMessage(message)
		builder.setPositiveButton("확인", okone)
		builder.setNegativeButton("취소", cancelone)
		builder.show()
	}
	
	fun showToast(msg : String?)
	{
		val toast : Toast = Toast.makeText( m_context, msg, Toast.LENGTH_SHORT )
		toast.setGravity( Gravity.CENTER or Gravity.BOTTOM, 0, 300 )
		toast.show()
	}
	
	// Returns 0 when there is no active network or no capabilities, 1 for Wi-Fi, and 2 for
	// cellular and also for Ethernet. Wi-Fi is checked first, so a network with several transports
	// reports 1.
	fun getNetworkType() : Int
	{
		val connectMgr : ConnectivityManager = m_context.getSystemService( Context.CONNECTIVITY_SERVICE ) as ConnectivityManager
		val activeNetwork = connectMgr.activeNetwork ?: return 0
		
		val networkCapabilities = connectMgr.getNetworkCapabilities(activeNetwork) ?: return 0
		
		return when
		{
			networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)     -> 1
			networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
			networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
			else                                                                     -> 0
		}
	}
	
	companion object
	{
		@JvmField var instance : AppUtils? = null
		
		@JvmStatic fun getStoragePath() : String
		{
			// 싱글톤이 없으면 생성한다.
			var storage = Storage.instance
			if (storage == null)
			{
				storage = Storage()
				Storage.instance = storage
			}
			// From Android 11 the storage's path is used as is. Earlier releases add a "/ValreVan"
			// subfolder.
			return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
			{
				( "${storage.rootPath}" )
			}
			else ( "${storage.rootPath}" + "/ValreVan")
		}
	}
}
