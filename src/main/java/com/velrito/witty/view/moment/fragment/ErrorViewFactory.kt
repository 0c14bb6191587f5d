package com.velrito.witty.view.moment.fragment

import android.view.View
import com.velrito.witty.R
import com.velrito.witty.widget.WittyButton

/**
 * Works as a function object that builds the fragment's error view. Each call inflates a new
 * layout whose refresh button calls the fragment's clickEmptyRefresh.
 */
internal class ErrorViewFactory(private val fragment: ChildMomentFragment) : () -> View {

    override fun invoke(): View {
        val errorView = View.inflate(fragment.requireContext(), R.layout.loding_error_view, null);
        val clickView = errorView.findViewById(R.id.btn_refresh) as WittyButton
        clickView.setOnClickListener {
            fragment.clickEmptyRefresh()
        }
        return errorView
    }
}
