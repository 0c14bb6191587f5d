/*
 * Derived comment properties: the like count is the like-list size, and liked checks whether the
 * current account's id is in that list, giving false when nobody is signed in.
 */
@file:JvmName("CommentModelKt")

package com.velrito.witty.model.moment

import com.velrito.witty.manager.account.accountManager

val CommentModel.likeCount: Int
get() = likes.size

val CommentModel.liked: Boolean
get() = accountManager.currentAccount?.let { likes.contains(it.id) } ?: false
