/*
 * A private singleton function object that creates a new CourseTipsAdapter with a fresh
 * SingleLayoutHelper on each call.
 */
package com.velrito.witty.view.curriculum.fragment

import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.velrito.witty.view.curriculum.adapter.CourseTipsAdapter

private object CourseTipsAdapterFactory : () -> CourseTipsAdapter {
    override fun invoke(): CourseTipsAdapter = CourseTipsAdapter(SingleLayoutHelper())
}
