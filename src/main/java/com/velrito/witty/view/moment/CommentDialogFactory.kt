/*
 * Shared factory object that builds a new CommentDialog on every call.
 */
package com.velrito.witty.view.moment

import com.velrito.witty.view.dialog.CommentDialog

object CommentDialogFactory : () -> CommentDialog {

    override fun invoke(): CommentDialog {
        return CommentDialog()
    }

}
