/*
 * Hosts two course-list fragments in one container and switches between them with the title bar's
 * right button. onCreate adds and shows the learned list. The unlearned list is added on the first
 * switch to it. After that, both stay attached and are toggled with hide and show. currentFragment
 * records which list is visible, and each toggle updates it together with the button text.
 */
package com.velrito.witty.view.child.catNest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.velrito.witty.R
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.ChildTitleBar

class ChildMyCourseActivity : BaseActivity() {

    /**
     * Reuses a fragment the FragmentManager already holds under this tag, as after recreation,
     * before creating a new one.
     */
    private val learnedCourse by lazy { supportFragmentManager.findFragmentByTag("learnedCourse") as? ChildMyLearnedCourse ?: ChildMyLearnedCourse() }
    private val unlearnedCourse by lazy { supportFragmentManager.findFragmentByTag("ChildMyUnLearnedCourse") as? ChildMyUnLearnedCourse ?: ChildMyUnLearnedCourse() }

    /**
     * Tracks which list is visible so the right button can toggle. It is set in onCreate, once
     * any restored fragments are available.
     */
    private lateinit var currentFragment: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_child_my_course)
        fullscreen(true)

        findViewById<ChildTitleBar>(R.id.title_bar).setRightClickListener(object : View.OnClickListener {


            override fun onClick(view: View?) {
                // onCreate sets currentFragment to learnedCourse, so the first click takes this
                // branch.
                if (currentFragment == learnedCourse) {
                    currentFragment = unlearnedCourse
                    findViewById<ChildTitleBar>(R.id.title_bar).setRightText("已上")
                    val transition = supportFragmentManager.beginTransaction()
                    // Adds the unlearned list only while no fragment with its tag is attached;
                    // later switches just show it.
                    if (supportFragmentManager.findFragmentByTag("ChildMyUnLearnedCourse") == null) {
                        transition.add(com.velrito.glfly.R.id.container, unlearnedCourse, "ChildMyUnLearnedCourse")
                    }
                    transition.hide(learnedCourse).show(unlearnedCourse)
                        .commitNow()
                } else {
                    currentFragment = learnedCourse
                    findViewById<ChildTitleBar>(R.id.title_bar).setRightText("待上")
                    supportFragmentManager
                        .beginTransaction()
                        .show(learnedCourse)
                        .hide(unlearnedCourse)
                    .commit()
                }
            }
        })
        // The learned list is the first screen, so it is added (unless restored) and shown when
        // the activity is created.
        currentFragment = learnedCourse
        val start = supportFragmentManager.beginTransaction()
        // On recreation the manager restores its fragments itself, so adding here again would
        // attach a second copy.
        if (savedInstanceState == null) start.add(com.velrito.glfly.R.id.container,learnedCourse,"learnedCourse")
        // Hides a restored unlearned list so that only the learned list is visible at start.
        supportFragmentManager.findFragmentByTag("ChildMyUnLearnedCourse")?.let { start.hide(it) }
        start.show(learnedCourse)
            .commit()
    }

    companion object {
        /**
         * Starts this activity from any Context.
         */
        fun launch(context: Context) {
            Intent(context, ChildMyCourseActivity::class.java).also {
                context.startActivity(it)
            }
        }
    }
}
