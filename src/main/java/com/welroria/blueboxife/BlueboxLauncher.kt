package com.welroria.blueboxife

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.welroria.blueboxife.contenthandler.BBHandlerLauncher
import com.welroria.blueboxife.util.BBConnectionManager
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBProvisionManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson

import java.net.InetAddress
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.logging.Logger

private const val TAG = "BB-BBLAUNCHER"

/**
 * Class for launching Bluebox and making sure the connection is available before then providing.
 * Also handles the connection to get a Key.
 *
 * @param context the passed context, typically your Activity
 * @property button accepts a button to auto add the launch event to. Not required if launching via a Splash screen/Intent etc.
 * @property view if the passed button is not in current view. You will need to supply this.
 * @property isStandalone set to true if using a Splash page. Defaults to false
 * @property failureCallback provide a callback to execute after failure threshold has been met. Without one the retry count is reset and polling continues. The button is dimmed if unable to find the network.
 * @property passedIntent an Intent created before calling this c'tor
 */
class BlueboxLauncher (
  var context: Context,
  var button: Button? = null,
  var view: View? = null,
  var isStandalone: Boolean = false,
  var failureCallback: (() -> Unit)? = null,
  var passedIntent: Intent? = null) {

  companion object {
    /**
     * this::class inside the companion object is the companion's own class, so the logger is named
     * after BlueboxLauncher$Companion.
     */
    val LOG = Logger.getLogger(this::class.java.name)
  }

  fun interface OnBlueboxNetworkStateChangedListener {
    fun onChange(status: NetworkStatus)
  }

  /**
   * Set by a button press or a data intent, and cleared after every CONNECTED or failure report.
   */
  private var launchRequested: Boolean = false

  private var recurseTimer: Timer? = null
  private var retryCount = 0
  /**
   * showMessage calls failureCallback once retryCount is greater than this value. With 0 that
   * happens on the first failure message.
   */
  private var retryMax = 0
  private val retryDelay: Long = 1000L
  private val retrySkipMessageFor = 5

  private var buttonNetStatus = NetworkStatus.CONNECTED

  private var connMan = BBConnectionManager(context)

  private var url = ""

  private var mOnBlueboxNetworkStateChangedListener: OnBlueboxNetworkStateChangedListener?= null

  // region C'tors
  constructor(context: Context)
    : this(context, null, null , false, null, null)

  constructor(context: Context, passedIntent: Intent?)
    : this(context, null, null,false, null, passedIntent)

  constructor(context: Context, button: Button)
    : this(context, button, null, false, null, null)

  constructor(context: Context, button: Button, passedIntent: Intent?)
    : this(context, button, null, false, null, passedIntent)

  constructor(context: Context, button: Button?, view: View?)
    : this(context, button, view, false, null, null)

  constructor(context: Context, button: Button?, view: View?, passedIntent: Intent?)
    : this(context, button, view, false, null, passedIntent)

  constructor(context: Context, button: Button?, isStandalone: Boolean, view: View?, failureCallback: (() -> Unit)?)
    : this(context, button, view, isStandalone, failureCallback, null)

  constructor(context: Context, isStandalone: Boolean)
    : this(context, null, null,isStandalone, null, null)

  constructor(context: Context, isStandalone: Boolean, passedIntent: Intent?)
    : this(context, null, null, isStandalone, null, passedIntent)

  constructor(context: Context, isStandalone: Boolean, failureCallback: (() -> Unit)?)
    : this(context, null, null, isStandalone, failureCallback, null)

  constructor(context: Context, isStandalone: Boolean, failureCallback: (() -> Unit)?, passedIntent: Intent?)
    : this(context, null, null, isStandalone, failureCallback, passedIntent)

// endregion

  init {
    // A non-Activity context is only logged. Execution continues, and the standalone flags added
    // in launchBluebox include NEW_TASK, which starting from such a context needs.
    if ( context !is Activity ) {
      Log.wtf("BlueboxSDK-Unsupported", "BlueboxLauncher passed context should be an activity context.")
    }

    // BBOptions is global, so the isStandalone set here applies to every launcher. The listener
    // and failedConnection read this instance's own isStandalone instead.
    BBOptions.initOptions(context)

    BBOptions.isStandalone = isStandalone

    // This is read once. A later OSP switch changes BBOptions.blueboxFullURL but not this value,
    // so retries start from the Bluebox URL again.
    this.url = BBOptions.blueboxFullURL

    // If a button is provided. We can setup the click listener for it for launching
    this.button?.setOnClickListener {
      // The flag is set before the attempt so that its CONNECTED result launches even outside
      // standalone mode.
      this.launchRequested = true
      // This uses the constructor's passedIntent property, not anything from the click.
      attemptToReachBluebox(url, this.passedIntent)
    }

    // Standalone always tries to connect, otherwise only when an intent with data was passed
    if( BBOptions.isStandalone ) {
      attemptToReachBluebox(url, passedIntent)
    }
    else {
      if (passedIntent?.data != null) {
        attemptToReachBluebox(url, passedIntent)
      }
    }

    // The listener is installed after the first attempt has been started from the constructor.
    // Changes that fire before this point reach whatever listener was set at that moment, which is
    // none.
    this.setOnBlueboxNetworkStateChangedListener {
      status ->
      this.buttonNetStatus = status

      when(status){
        NetworkStatus.CONNECTED -> {

          Handler(Looper.getMainLooper()).post {
            this.button?.alpha = 1f
          }
          // The listener launches only in standalone mode or after a button press or a data intent
          // has set launchRequested. The flag is cleared after every CONNECTED or failure result,
          // so one request yields at most one launch.
          if(this.isStandalone || launchRequested)
            launchBluebox(this.passedIntent)

          launchRequested = false
        }
        NetworkStatus.CONNECTING -> {
          this.button?.let {

            val oldAlpha = it.alpha
            // The alpha moves by 0.2 toward the middle of the range. For example, 1.0 becomes 0.8
            // and 0.3 becomes 0.5, so each CONNECTING event gives a visible pulse.
            val newAlpha =
              if(oldAlpha > 0.8f) oldAlpha - 0.2f
              else oldAlpha + 0.2f

            Handler(Looper.getMainLooper()).post {
              val animation = AlphaAnimation(oldAlpha, newAlpha)
              animation.duration = 100
              // The repeat count stays at its default of 0, so the pulse runs once over 100 ms and
              // the view's alpha property itself is not changed.
              animation.repeatMode = -1
              button?.startAnimation(animation)
            }
          }
        }
        else -> {
          // The unavailable toast appears only when the user actually asked to launch. Background
          // polling failures only dim the button to 0.3.
          if(this.launchRequested)
            showMessage(this.context.getString(R.string.bb_toast_unavailable))

          launchRequested = false

          Handler(Looper.getMainLooper()).post {
            this.button?.alpha = 0.3f
          }
        }
      }

      LOG.info("Bluebox connection changed: $status")
    }

  }


  private fun attemptProvisioningStep(){
    BBProvisionManager(context).attemptProvision()

    Log.i(TAG, "Provisioning Manager Called")
  }

  /**
   * The main workhorse used to establish connection to bluebox
   *
   * @param url the URL string of the bluebox end point
   * @param passedIntent an intent ready to open on launch. Passed on preference or call stack
   */
  private fun attemptToReachBluebox(url: String, passedIntent: Intent?) {

    // The status is refreshed first so the WiFi and connection checks below use the current
    // network state.
    connMan.refreshStatus()

    // A data intent marks the attempt as a launch request and skips provisioning. Plain attempts
    // run a provisioning step first.
    if( passedIntent != null && passedIntent.data != null )
      this.launchRequested = true
    else
      attemptProvisioningStep()

    // The WiFi and connection checks run before the network thread starts. Their failures report
    // DISCONNECTED and schedule the standalone retry synchronously.
    if (!connMan.isWiFi()) {
      failedConnection(url)
      showMessage(context.getString(R.string.bb_toast_no_wifi))
      return
    }

    // Is connected
    if (!connMan.isConnected()) {
      failedConnection(url)
      showMessage(context.getString(R.string.bb_toast_no_connection))
      return
    }

    // Do we have an IP
    mOnBlueboxNetworkStateChangedListener?.onChange(NetworkStatus.CONNECTING)

    // The DNS lookup blocks, so it runs off the calling thread. Listener callbacks can arrive on
    // this thread or on the Fuel callback thread, which is why the UI changes are posted to the
    // main looper.
    Thread {

        try {
          // A malformed url or a failed lookup throws here and goes to the catch below. In UAT
          // mode the lookup is all that has to succeed, because no request is made.
          val add = InetAddress.getByName(URL(url).host)
          val ip = add.hostAddress

          // normal bluebox
          if(!BBOptions.isUat) {
            // need to check the Server header
            if (ip.indexOf("192.168") == 0) {

              // This request uses BBOptions.blueboxFullURL, not the url parameter, with 2000 ms
              // connect and read timeouts. Timeouts and HTTP errors also reach the callback, not
              // the catch, and are judged only by the Server header.
              Fuel.get(BBOptions.blueboxFullURL + "/generate_204.html").timeout(2000).timeoutRead(2000)
                .responseJson { _, response, _ ->

                  // this should definitely be checked
                  if(response.headers["Server"]!!.contains("BlueboxWOW")) {
                    mOnBlueboxNetworkStateChangedListener?.onChange(NetworkStatus.CONNECTED)
                  }
                  else {
                    if(BBOptions.supportsOSP) // Try OSP as a fallback in the emergency.
                      attemptToReachOSP(url, passedIntent)
                    else {
                      failedConnection(url)
                      showMessage(context.getString(R.string.bb_toast_ip_verify_fail))
                    }
                  }
                }

            } else {
              if(BBOptions.supportsOSP) // Try OSP as a fallback in the emergency.
                attemptToReachOSP(url, passedIntent)
              else {
                failedConnection(url)
                showMessage(context.getString(R.string.bb_toast_ip_verify_fail))
              }
            }
          }
          else
            mOnBlueboxNetworkStateChangedListener?.onChange(NetworkStatus.CONNECTED)
        }
        catch (e: Exception) {
          // Any lookup or request exception falls back to OSP when it is supported. Without OSP
          // support, the failure goes to the normal retry path.
          if(BBOptions.supportsOSP) // Try OSP as a fallback in the emergency.
            // The fallback runs on this worker thread. It repeats the WiFi, connection and
            // provisioning steps before starting its own thread.
            attemptToReachOSP(url, passedIntent)
          else {
            e.printStackTrace()
            failedConnection(url)
            showMessage(context.getString(R.string.bb_toast_connection_error))
          }
        }

    }.start()

  }

  /**
   * The main workhorse used to establish connection to OSP in the event we can't connect to Bluebox
   *
   * @param url the URL string of the bluebox end point
   * @param passedIntent an intent ready to open on launch. Passed on preference or call stack
   */
  internal fun attemptToReachOSP(url: String, passedIntent: Intent?) {

    connMan.refreshStatus()

    // When reached from the Bluebox path, this repeats the status refresh and, without a data
    // intent, runs a second provisioning step.
    if( passedIntent != null && passedIntent.data != null )
      this.launchRequested = true
    else
      attemptProvisioningStep()

    if (!connMan.isWiFi()) {
      failedConnection(url)
      showMessage(context.getString(R.string.bb_toast_no_wifi))
      return
    }

    // Is connected
    if (!connMan.isConnected()) {
      failedConnection(url)
      showMessage(context.getString(R.string.bb_toast_no_connection))
      return
    }

    // Do we have an IP
    mOnBlueboxNetworkStateChangedListener?.onChange(NetworkStatus.CONNECTING)

    Thread {

      try {
        // normal bluebox
        if(!BBOptions.isUat) {

          // Unlike the Bluebox path, no host lookup or address check is made before this request.
          Fuel.get(BBOptions.blueboxProtocol + BBOptions.blueboxOSPURL + "/generate_204.html").timeout(2000).timeoutRead(2000)
            .responseJson { _, response, _ ->

              // this should definitely be checked
              if (response.headers["Server"]!!.contains("BlueboxOSP")) {
                // A verified OSP endpoint replaces the global full and pause URLs in BBOptions, so
                // later requests made through BBOptions use OSP. This instance's url field keeps
                // its original value.
                BBOptions.blueboxFullURL = BBOptions.blueboxProtocol + BBOptions.blueboxOSPURL
                BBOptions.blueboxPauseURL = BBOptions.blueboxProtocol + BBOptions.blueboxOSPPauseURL

                mOnBlueboxNetworkStateChangedListener?.onChange(NetworkStatus.CONNECTED)
              }
              else {
                // The url passed on is the Bluebox URL, so a standalone retry goes back to
                // attemptToReachBluebox.
                failedConnection(url)
                showMessage(context.getString(R.string.bb_toast_ip_verify_fail))
              }
            }
        }
        else
          mOnBlueboxNetworkStateChangedListener?.onChange(NetworkStatus.CONNECTED)

      }
      catch (e: Exception) {
        e.printStackTrace()
        failedConnection(url)
        showMessage(context.getString(R.string.bb_toast_connection_error))
      }

    }.start()

  }

  /**
   * Shoot out a notification that we didn't make connection. This will trigger and UI changes required
   */
  internal fun failedConnection(url: String){
    // DISCONNECTED is reported first, so the listener clears launchRequested before any retry can
    // set it again.
    mOnBlueboxNetworkStateChangedListener?.onChange(NetworkStatus.DISCONNECTED)

    // Only standalone mode retries by itself. Each failure replaces the previous timer rather than
    // adding one, so at most one retry is pending, retryDelay (1000 ms) after the last failure.
    if(isStandalone) {
      recurseTimer?.cancel()

      // wait retryDelay before running again
      recurseTimer = Timer("RecurseFailure", false).apply {
        schedule(object : TimerTask() {
          override fun run() {
            // The retry uses the constructor's passedIntent, not the intent given to the failing
            // attempt.
            attemptToReachBluebox(url, passedIntent)
          }
        }, retryDelay)
      }
    }
  }

  fun launchBluebox(passedIntent: Intent? = null) {
    val intent = Intent(context, BBWebActivity::class.java)

    // An intent with data is handed to BBHandlerLauncher, and the web activity intent built above
    // goes unused. launchedExternally records which path was taken.
    if(passedIntent?.data != null) {
      BBOptions.launchedExternally = true
      BBHandlerLauncher().launchActivity(context, passedIntent.data.toString())
    }
    else {
      BBOptions.launchedExternally = false

      // Standalone launches clear the existing task and start fresh without animation, so the
      // splash screen is not left in the back stack.
      if( isStandalone ) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }

      ContextCompat.startActivity(context, intent, null)
    }
  }

  /**
   * This is the only place retryCount changes. Every failure path calls it right after
   * failedConnection, so the retry timer already exists when the cancel below runs.
   */
  internal fun showMessage(message: String){

    // An empty message counts neither as a toast nor as a retry.
    if(message == "")
      return

    // A toast is shown only when retryCount is a multiple of retrySkipMessageFor, so with 5 the
    // messages appear on attempts 0, 5, 10 and so on, while polling stays quiet in between.
    if(retryCount % retrySkipMessageFor == 0)
      Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
      }

    retryCount++

    if(retryCount <= retryMax)
      return

    if(this.failureCallback != null) {

      // The pending retry is cancelled before the callback runs, so standalone polling stops once
      // the caller takes over after failure.
      recurseTimer?.cancel()

      // retryCount is not reset after the callback, so every later failure message calls it again.
      failureCallback?.invoke()
    }
    else
      retryCount = 0
  }

  /**
   * Unlike the constructor, this always starts an attempt. Without a data intent it sets no launch
   * request, so outside standalone mode CONNECTED only updates the button.
   */
  fun initialise(){
    attemptToReachBluebox(url, passedIntent)
  }

  fun setOnBlueboxNetworkStateChangedListener(l: OnBlueboxNetworkStateChangedListener?){
    mOnBlueboxNetworkStateChangedListener = l
  }

  /**
   * This is a one-shot probe. It reports the result only through callback, changes neither the
   * listener state nor the retry state, and never falls back to OSP.
   */
  fun tryConnection(callback: (Boolean) -> Unit){
    connMan.refreshStatus()

    // A provisioning step runs on every probe, before the network checks.
    attemptProvisioningStep()

    if (!connMan.isWiFi()){
      callback(false)
      return
    }

    // Is connected
    if (!connMan.isConnected()){
      callback(false)
      return
    }

    // Do we have an IP
    Thread {

      try {
        val add = InetAddress.getByName(URL(url).host)
        val ip = add.hostAddress
        // normal bluebox
        if(!BBOptions.isUat) {
          // need to check the Server header
          if (ip.indexOf("192.168") == 0) {

            // Timeouts and HTTP errors reach this callback too, and they yield false unless the
            // Server header matches.
            Fuel.get(BBOptions.blueboxFullURL + "/generate_204.html").timeout(2000).timeoutRead(2000)
              .responseJson { _, response, _ ->

                // this should definitely be checked
                if(response.headers["Server"]!!.contains("BlueboxWOW")) {
                  callback(true)
                }
                else {
                  callback(false)
                }
              }

          } else {
            callback(false)
          }
        }
        else {

          // In UAT mode, the probe uses basic authentication against url and succeeds only on HTTP
          // 200.
          Fuel.get(url, emptyList())
            .authentication()
            .basic(BBOptions.blueboxUsername, BBOptions.blueboxPassword)
            .responseJson { _, response, _ ->

              if(response.statusCode == 200)
                callback(true)
              else
                callback(false)
            }
        }
      }
      catch (e: Exception) {
        e.printStackTrace()
        callback(false)
      }

    }.start()
  }
}
