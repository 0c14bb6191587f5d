/*
 * Base fragment that passes a content layout id to Fragment and offers the same RxPermissions
 * request as the base activity. The callback receives (granted, denied with no rationale left).
 * The subscription is disposed in onDestroyView, so a result arriving after the view is gone is
 * dropped.
 */
package com.velrito.witty.view.base

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.Disposable

@SuppressLint("CheckResult")
open class BaseFragment(contentLayoutId: Int = 0) : Fragment(contentLayoutId) {
    
    private var permissionDisposable: Disposable? = null

    override fun onDestroyView() {
        super.onDestroyView()
        permissionDisposable?.dispose()
    }

    protected fun requestPermissions(permissions: Array<String>, callback: ((Boolean, Boolean) -> Unit)) {
        permissionDisposable = RxPermissions(this)
            .requestEachCombined(*permissions)
            .subscribe {
                when {
                    it.granted -> callback(true, false)
                    it.shouldShowRequestPermissionRationale -> callback(false, false)
                    else -> callback(false, true)
                }
            }
    }
}
