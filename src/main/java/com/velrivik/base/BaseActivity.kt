/*
 * Builds a shared activity shell: the base layout supplies a status-bar spacer view, a title bar
 * and a center frame, and each subclass inflates its own content into that frame. The view model
 * class is read from the subclass's generic type argument. Loading and toast LiveData from that
 * view model are bridged to a dialog and to toasts. onCreate runs a fixed order: center content,
 * status bar sizing, view model, title handle, view lookups, subclass hooks, then subclass
 * observers. onDestroy undoes the forever-observers, handler messages and activity registry entry.
 */
package com.velrivik.base

import android.annotation.TargetApi
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.velrivik.base.utils.ActivityManager
import com.velrivik.base.utils.DialogUtil
import com.velrivik.base.utils.PermissionsManager
import com.velrivik.base.utils.SingleToast
import java.lang.reflect.ParameterizedType
import kotlin.jvm.JvmField

/**
 * The concrete subclass must declare a concrete view model type here, because initVM resolves it
 * by reflection.
 */
abstract class BaseActivity<VM : BaseViewModel> : AppCompatActivity(),
    View.OnClickListener, PermissionsManager.RequestPermissionCallBack {

    @JvmField
    var layoutBase: ConstraintLayout? = null
    var layoutStatusBar: View? = null
    @JvmField
    var layoutTitle: ConstraintLayout? = null
    @JvmField
    var layoutCenter: FrameLayout? = null
    @JvmField
    var statusBarHeight = 44
    @JvmField
    var mHandler = Handler()
    lateinit var vm: VM
    /**
     * Registered with observeForever, so it is not tied to the lifecycle and must be removed
     * explicitly in onDestroy.
     */
    private val toastObserve = object : Observer<String> {
        override fun onChanged(msg: String?) {
            playToast(msg)
        }
    }
    /**
     * A null resource id is ignored rather than passed to getString.
     */
    private val toastObserveRes = object : Observer<Int> {
        override fun onChanged(res: Int?) {
            res?.let {
                playToast(getString(res))
            }
        }
    }

    @LayoutRes
    protected abstract fun getCenterLayoutId(): Int
    lateinit var mTitleBar: BaseActivityTitleHandle
    protected var permissionsManager: PermissionsManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        ActivityManager.getManager().addActivity(this)
        permissionsManager = PermissionsManager(this)
        // Must run before the findViewById lookups below, because it fills layout_center.
        setCenterView()
        setStatusBar()
        // Runs before initData and initUi, so subclasses can use vm there.
        initVM()
        mTitleBar = BaseActivityTitleHandle(
            this,
            findViewById(R.id.tv_left),
            findViewById(R.id.tv_title),
            findViewById(R.id.tv_right1),
            findViewById(R.id.tv_right2)
        )

        layoutBase = findViewById(R.id.layout_base)
        layoutStatusBar = findViewById(R.id.view_top)
        layoutCenter = findViewById(R.id.layout_center)
        layoutTitle = findViewById(R.id.title_bar)
        // Content is laid out behind the status bar, and view_top, sized to the bar height, fills
        // that space.
        setAndroidNativeLightStatusBar(false)
        initData()
        initUi()
        layoutTitle?.setBackgroundColor(ContextCompat.getColor(this, R.color.variable_7))
        layoutStatusBar?.setBackgroundColor(ContextCompat.getColor(this, R.color.variable_7))
        observeLiveData()
        // Clears the translucent flag that setStatusBar added, so the window paints statusBarColor
        // itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.variable_7)
    }

    override fun onDestroy() {
        super.onDestroy()
        removeObserverLiveData()
        vm.apply {
            toastShow.removeObserver(toastObserve)
            toastShowRes.removeObserver(toastObserveRes)
        }
        // A null token removes every pending callback and message.
        mHandler.removeCallbacksAndMessages(null)
        ActivityManager.getManager().removeActivity(this)
    }

    private fun initVM() {
        // Takes the first type argument of the direct superclass. For example, class LoginActivity
        // : BaseActivity<LoginViewModel>() yields LoginViewModel.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        vm = ViewModelProviders.of(this).get(type)
        // Lifecycle-bound; a null or false value dismisses the dialog.
        vm.loadingShow.observe(this, object : Observer<Boolean> {
            override fun onChanged(b: Boolean?) {
                if (b != null && b) showLoading() else dismissLoading()
            }
        })
        vm.toastShow.observeForever(toastObserve)
        vm.toastShowRes.observeForever(toastObserveRes)
    }

    protected fun hideTitleView() {
        layoutTitle?.visibility = View.GONE
    }

    protected fun showTitleView() {
        layoutTitle?.visibility = View.VISIBLE
    }

    private fun setCenterView() {
        // Only positive ids are inflated; otherwise a toast is shown and the center frame stays
        // empty.
        if (getCenterLayoutId() > 0) {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Inflated with a null root, so MATCH_PARENT params are supplied explicitly when
            // adding.
            val view = layoutInflater.inflate(getCenterLayoutId(), null)
            val container = findViewById<FrameLayout>(R.id.layout_center)
            container.addView(view, params)
        } else {
            playToast("getLayoutId返回的布局不存在")
        }
    }

    fun playToast(msg: String?) {
        SingleToast.show(applicationContext, msg)
    }

    fun playToast(msgRes: Int) {
        playToast(getString(msgRes))
    }

    fun showLoading() {
        DialogUtil.showLoading(this, "", false)
    }

    fun showLoading(msg: String) {
        DialogUtil.showLoading(this, msg, false)
    }

    fun showLoadingCancelable() {
        DialogUtil.showLoading(this, "", true)
    }

    fun dismissLoading() {
        DialogUtil.dismissDialog()
    }

    /**
     * 设置状态栏背景
     *
     * @param bg 背景资源 id，0 表示清除背景
     */
    fun setStatusBarBg(bg: Int) {
        // Passing 0 removes the background of view_top.
        findViewById<View>(R.id.view_top).setBackgroundResource(bg)
    }

    @TargetApi(19)
    private fun setStatusBar() {
        // Clears any background first, so the colour set later in onCreate is the one shown.
        setStatusBarBg(0)
        try {
            // A height of 0 from getStatusBarHeight still takes this path and collapses view_top.
            val status = getStatusBarHeight()
            val localLayoutParams: ViewGroup.LayoutParams = findViewById<View>(R.id.view_top).layoutParams
            localLayoutParams.height = status
            statusBarHeight = status
            findViewById<View>(R.id.view_top).layoutParams = localLayoutParams
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } catch (e: Exception) {
            Log.e("BaseActivity", e.toString())
            val winParams = window.attributes
            val localLayoutParams: ViewGroup.LayoutParams =
                findViewById<View>(R.id.view_top).layoutParams
            localLayoutParams.height = statusBarHeight
            findViewById<View>(R.id.view_top).layoutParams = localLayoutParams
            winParams.flags = winParams.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            window.attributes = winParams
        }

    }

    /**
     * Looks up the platform dimen by name and returns 0 when the identifier is not found.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Routes the title's left action to the normal back handling.
     */
    fun onLeftClick(v: View) {
        onBackPressed()
    }


    /**
     * Empty default; subclasses override it to handle clicks they register.
     */
    override fun onClick(v: View) {}

    /**
     * Hands results to the manager created in onCreate after the framework handling.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * No-op defaults that subclasses override to react to a request code.
     */
    override fun onPermissionsSuccess(requestCode: Int) {}
    override fun onPermissionsFailure(requestCode: Int) {}

    /**
     * Passing true swaps LAYOUT_STABLE for LIGHT_STATUS_BAR, which asks for dark status bar icons.
     */
    fun setAndroidNativeLightStatusBar(dark: Boolean) {
        val decor = window.decorView
        if (dark) {
            decor.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
    }

    /**
     * Called after all view fields are set, and before initUi.
     */
    protected open fun initData() {}

    protected open fun initUi() {}

    /**
     * Called last in onCreate, after vm and the views exist.
     */
    protected abstract fun observeLiveData()

    /**
     * Called in onDestroy before the base observers are removed.
     */
    protected abstract fun removeObserverLiveData()
}
