/*
 * Supplies a fresh CommentDialog on each call, so no dialog instance is reused.
 */
package com.velrito.witty.view.moment.fragment

import com.velrito.witty.view.dialog.CommentDialog

object CommentDialogFactory : () -> CommentDialog {
    override fun invoke(): CommentDialog = CommentDialog()
}
