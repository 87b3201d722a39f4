/*
 * Hosts the native engine container, the root fragment and the drawer, and passes the activity's
 * life cycle, intents, keys, back presses and activity results on to the container's shell.
 * onCreate builds the container first, adds the root fragment on a fresh start and then hands over
 * the launch intent. Each lifecycle callback reports one or two ActivityState values. Those
 * reports, key events and back presses skip the shell while the container is not valid. onDestroy
 * lets the fragments finish before the native side is finalized.
 */
package jp.co.galmemex.bizsd

import android.content.Intent
import android.content.res.Configuration
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import jp.co.galmemex.bizsd.ffi.ReverseInvokeExternalFunctionGroup
import jp.co.galmemex.bizsd.interop.BIZAppShellInterop.ActivityState
import jp.co.galmemex.bizsd.interop.BIZExecuteEngineContainerInterop
import jp.co.galmemex.bizsd.ui.BIZDrawerController
import jp.co.galmemex.bizsd.ui.BIZRootFragment
import jp.co.galmemex.bizsd.util.ShortcutUtil
import jp.co.galmemex.bizsd.v1.R
import jp.co.galmemex.bizsd.v1.databinding.MainActivityBinding

/**
 * The launcher: hosts the engine container, the root fragment the engine lays its forms into, and
 * the side-menu drawer. Launch mode singleTop, so NFC tag and shortcut intents reach onNewIntent.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Runs when the class is first initialized, so the libraries are loaded before onCreate
         * builds the container.
         */
        init {
            BIZExecuteEngineContainerInterop.loadLibraries()
        }
    }

    lateinit var execContainer: BIZExecuteEngineContainerInterop
        private set

    internal lateinit var binding: MainActivityBinding
        private set

    lateinit var drawerController: BIZDrawerController
        private set

    private val rootFragment: BIZRootFragment?
        get() = supportFragmentManager.findFragmentById(R.id.root_fragment_container) as? BIZRootFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Built before super.onCreate, which restores saved fragments that may reach this lateinit
        // property.
        execContainer = BIZExecuteEngineContainerInterop(this)
        super.onCreate(savedInstanceState)
        binding = MainActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        drawerController = BIZDrawerController(this)
        drawerController.setup()

        // After recreation the fragment manager restores the root fragment itself, so adding one
        // here would make a second. commitNow attaches it before the intent below is queued.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.root_fragment_container, BIZRootFragment())
                .commitNow()
        }
        ShortcutUtil.createDynamicMenu(applicationContext)
        // Queued until the root fragment has initialized the engine container.
        execContainer.processIntent(intent, true)
    }

    fun isActivityRootFragment(fragment: Fragment): Boolean = fragment === rootFragment

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Tag intents bypass the container and are lost when no root fragment is attached. The
        // flag passed to processIntent is true only for the intent that started the activity.
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            rootFragment?.onNfcTagTecDiscovered(intent)
        } else {
            execContainer.processIntent(intent, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            return drawerController.onActionBarHomePushed()
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The default back handling runs when there is no valid container or the shell does not
        // consume the press.
        if (!execContainer.isValid || !execContainer.shell.onBackPressed()) {
            super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each result goes to the reverse-invoke group first, then to the shell.
        ReverseInvokeExternalFunctionGroup.onActivityResult(requestCode, resultCode, data)
        execContainer.shell.onActivityResult(requestCode, resultCode, data)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (execContainer.isValid && execContainer.shell.onDispatchKeyEvent(event, 0)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        activityStateChanged(ActivityState.ConfigChanged)
    }

    override fun onStart() {
        super.onStart()
        activityStateChanged(ActivityState.OnStart)
    }

    override fun onRestart() {
        super.onRestart()
        activityStateChanged(ActivityState.OnRestart)
    }

    override fun onResume() {
        super.onResume()
        // Resume reports OnResume then Front. onStop reports the reverse, Back then OnStop, and
        // onPause and onStop both report before calling super.
        activityStateChanged(ActivityState.OnResume)
        activityStateChanged(ActivityState.Front)
    }

    override fun onPause() {
        activityStateChanged(ActivityState.OnPause)
        super.onPause()
    }

    override fun onStop() {
        activityStateChanged(ActivityState.Back)
        activityStateChanged(ActivityState.OnStop)
        super.onStop()
    }

    override fun onDestroy() {
        // The fragments (an open side menu writes its settings) go first, then the engine container.
        super.onDestroy()
        execContainer.finalizeNative()
    }

    private fun activityStateChanged(state: ActivityState) {
        if (execContainer.isValid) {
            execContainer.shell.onActivityStateChanged(state)
        }
    }
}
