/*
 * Shows a child's avatar under an optional frame image, inflating its own layout into this
 * ConstraintLayout.
 */
package com.velrito.witty.view.child

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadChildAvatar
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.model.account.ChildInfo

class ChildAvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.child_avatar_view, this, true)
    }

    val avatar: ShapeableImageView by lazy { findViewById(R.id.iv_avatar_bg) }
    val avatarDecorator: ImageView by lazy { findViewById(R.id.iv_bg) }

    /**
     * With null info the avatar loads a null source with gender 0; the frame image shows only when
     * a frame exists, is not expired and has an image, otherwise the decorator goes transparent
     * but keeps its place in the layout.
     */
    fun load(info: ChildInfo?) {
        info?.frame?.takeIf {
            !it.isExpired()
        }?.target?.img?.let {
            avatarDecorator.alpha = 1f
            avatarDecorator.loadImage(it, R.color.transparent)
        } ?: run {
            avatarDecorator.alpha = 0f
        }
        avatar.loadChildAvatar(info?.avatar, info?.gender ?: 0)
    }
}
