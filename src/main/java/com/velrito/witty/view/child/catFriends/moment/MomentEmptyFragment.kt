/*
 * An empty fragment that only inflates the fragment_moment_empty layout.
 */
package com.velrito.witty.view.child.catFriends.moment

import androidx.fragment.app.Fragment
import com.velrito.witty.R

class MomentEmptyFragment : Fragment(R.layout.fragment_moment_empty) {



}
