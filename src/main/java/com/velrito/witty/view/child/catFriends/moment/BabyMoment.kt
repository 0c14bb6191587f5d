/*
 * Shows one moment as a full page: a cover image, the sender's avatar, a like button with its
 * count, a nickname, up to five medal icons and the moment's first video played through an
 * ExoBasePlayer. The model is set by createInstance, or restored from JSON in onCreate after
 * onSaveInstanceState wrote it. onViewCreated binds every view from the model and attaches a
 * listener that swaps the cover, loader and pause icon as playback changes. onResume, onPause and
 * onClick drive playback from the player's numeric state and the shared errorCount, and
 * onDestroyView stops and releases the player.
 */
package com.velrito.witty.view.child.catFriends.moment

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.ui.PlayerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.common.util.L
import com.velrito.witty.common.util.LengthEllipsizeEndFilter
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.likeCount
import com.velrito.witty.model.moment.liked
import com.velrito.witty.model.moment.senderAvatar
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.child.ChildAvatarView
import com.velrito.witty.view.child.HorizontalIconList
import com.velrito.witty.view.moment.MomentVM
import com.velrito.witty.widget.FontTextView
import com.velrito.witty.widget.video.ExoBasePlayer
import com.velrito.witty.widget.video.MediaPlayListenerAdapter
import com.wang.avi.AVLoadingIndicatorView

class BabyMoment() : Fragment(R.layout.item_baby_moment), View.OnClickListener {
  /**
   * Created on first access, which needs a context, so it must not be touched before the fragment
   * is attached.
   */
  private val player by lazy { ExoBasePlayer(requireContext()) }
  /**
   * May be null; bindings use safe calls, and onResume and onPause skip playback when it is null.
   */
  var model: MomentModel? = null
  internal val momentVM: MomentVM by lazy {
    MomentVM(
      requireContext(),
      lifecycleScope
    )
  }

  companion object {
    private const val TAG = "BabyMoment"
    private const val EXTRA_MODEL = "extra_model"

    /**
     * The model goes into the field, not the arguments, so it survives re-creation only through
     * the JSON written in onSaveInstanceState.
     */
    fun createInstance(model: MomentModel?): BabyMoment {
      val moment = BabyMoment()
      moment.model = model
      return moment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A page made again by the pager (rotation, process restore) gets its moment back here.
    savedInstanceState?.getString(EXTRA_MODEL)?.let { model = it.fromJson(MomentModel::class.java) }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Nothing is saved for a null model, so onCreate then finds no string and leaves model null.
    model?.let { outState.putString(EXTRA_MODEL, it.toJson()) }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<ImageView>(R.id.cover)
      .apply {
        // Only the first content item supplies the cover, and it stays visible until a first video
        // frame renders.
        loadImage(this@BabyMoment.model?.contents?.firstOrNull()?.image, R.color.black)
        this.visible()
      }

    // Teacher moments show the sender's avatar with the decorator made transparent, the default
    // background and the avatar at 80% of its constraint width.
    if (model?.category == MomentModel.Category.TEACHER) {
      requireView().findViewById<ChildAvatarView>(R.id.avatar)?.avatar?.loadImageForAvatar(model?.senderAvatar)
      requireView().findViewById<ChildAvatarView>(R.id.avatar)?.avatarDecorator?.alpha = 0f
      requireView().findViewById<FrameLayout>(R.id.avatar_default_decorator).setBackgroundResource(R.drawable.ic_child_avatar_bg)
      (requireView().findViewById<ChildAvatarView>(R.id.avatar).avatar.run {
        val l = layoutParams as ConstraintLayout.LayoutParams
        l.matchConstraintPercentWidth = 0.8f
        layoutParams = l
        this
      })
    } else {
      requireView().findViewById<ChildAvatarView>(R.id.avatar)
        ?.load(model?.child?.childInfo)
      // A child frame counts only if it is not expired, has a target and has a non-empty image;
      // then the default background is cleared and the avatar shrinks to two thirds, e.g. 200px
      // instead of 240px in a 300px constraint.
      if ((model?.child?.childInfo?.frame?.isExpired() == false) && (model?.child?.childInfo?.frame?.target != null) &&
        model?.child?.childInfo?.frame?.target!!.img.isNotEmpty()
      ) {
        requireView().findViewById<FrameLayout>(R.id.avatar_default_decorator).setBackgroundResource(0)
        (requireView().findViewById<ChildAvatarView>(R.id.avatar).avatar.run {
          val l = layoutParams as ConstraintLayout.LayoutParams
          l.matchConstraintPercentWidth = 0.6666666f
          layoutParams = l
          this
        })
      } else {
        requireView().findViewById<FrameLayout>(R.id.avatar_default_decorator).setBackgroundResource(R.drawable.ic_child_avatar_bg)
        (requireView().findViewById<ChildAvatarView>(R.id.avatar).avatar.run {
          val l = layoutParams as ConstraintLayout.LayoutParams
          l.matchConstraintPercentWidth = 0.8f
          layoutParams = l
          this
        })
      }
    }

    handleLikeIcon()
    requireView().findViewById<TextView>(R.id.like_count).text =
      (model?.likeCount ?: 0).toString()
    // The filter caps the nickname at 10 for display.
    requireView().findViewById<FontTextView>(R.id.nick_name).filters =
      arrayOf(LengthEllipsizeEndFilter(10))
    // Falls back to a fixed placeholder name when the model or sender name is missing, and always
    // prefixes "@".
    requireView().findViewById<FontTextView>(R.id.nick_name).text =
      String.format("@%s", model?.run { this.senderName } ?: "未知用户")
    requireView().findViewById<ImageView>(R.id.ic_like)
      .setOnClickListener {
        model?.let {
          // Only an unliked moment sends a request, so tapping a liked heart does nothing.
          if (!it.liked) {
            (activity as? BaseActivity)?.showLoading()
            momentVM.likeMoment(it) { likedModel ->
              (activity as? BaseActivity)?.dismissLoading()
              // The loading dialog closes on every callback, but a null result leaves the old
              // model, icon and count unchanged.
              if (likedModel != null) {
                model = likedModel
                handleLikeIcon()
                requireView().findViewById<TextView>(R.id.like_count).text =
                  model?.likeCount?.toString()
              }
            }
          }
        }
      }

    requireView().findViewById<HorizontalIconList>(R.id.medal_list)
      .setIconUrlList(
        model?.child?.childInfo?.medals?.filter {
          !it.isExpired() && it.target != null
        }?.take(5)?.map { it.target!!.img }
      )

    requireView().findViewById<PlayerView>(R.id.player_view)
      .apply {
        // Connects the wrapper's inner player to the on-screen view so frames render there.
        player = this@BabyMoment.player.player
      }
    this.player.listener = object : MediaPlayListenerAdapter() {
      override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        requireView().findViewById<ImageView>(R.id.cover)
          .gone()
      }

      override fun onPrepared() {
        super.onPrepared()
        requireView().findViewById<AVLoadingIndicatorView>(R.id.av_loading).gone()
        requireView().findViewById<ImageView>(R.id.pause).gone()
      }

      override fun onBuffering() {
        super.onBuffering()
        requireView().findViewById<AVLoadingIndicatorView>(R.id.av_loading).visible()
      }

      // Going idle restores the cover and pause icon, giving the user a visible way to tap and
      // retry.
      override fun onIdle() {
        super.onIdle()
        requireView().findViewById<AVLoadingIndicatorView>(R.id.av_loading).gone()
        requireView().findViewById<ImageView>(R.id.cover).visible()
        requireView().findViewById<ImageView>(R.id.pause).visible()
      }

      override fun onError(error: Exception) {
        super.onError(error)
        // retry a few times before giving up on the video
        if (errorCount++ < 5) {
          error?.let {
            // hashCode() here is the listener object's own, not the fragment's.
            L.e(
              TAG,
              "play video error----hashcode=${hashCode()},errorCount=${errorCount}",
              it
            )
          } ?: run {
            L.e(TAG, "play video error----hashcode=${hashCode()},errorCount=${errorCount}")
          }

          requireView().findViewById<AVLoadingIndicatorView>(R.id.av_loading).visible()
          // A retry reassigns the same first-content video as the data source.
          player.dataSource = model?.contents?.firstOrNull()?.video?.let { Uri.parse(it) }
        } else {
          requireView().findViewById<AVLoadingIndicatorView>(R.id.av_loading).gone()
          requireView().findViewById<ImageView>(R.id.cover).visible()
          // The toast shows only for the page the user is on, not for neighbours failing in the
          // background.
          if (isResumed) {
            context?.toast("无法播放该视频")
          }
        }
      }

      override fun onCompletion() {
        super.onCompletion()
        // Rewinds to the start on completion.
        player.seekTo(0)
      }
    }
    // Starts loading the first content's video; a moment without one gets a null source.
    player.dataSource = model?.contents?.firstOrNull()?.video?.let { Uri.parse(it) }
    // A tap anywhere on the page goes to onClick.
    view.setOnClickListener(this)
    model?.child?.childInfo?.gender
  }

  internal fun handleLikeIcon() {
    if (model?.liked == true) {
      requireView().findViewById<ImageView>(R.id.ic_like)
        .setImageResource(R.drawable.ic_heart_red)
    } else {
      requireView().findViewById<ImageView>(R.id.ic_like)
        .setImageResource(R.drawable.ic_heart)
    }
  }

  /**
   * Shared by the listener's retry limit and onClick's reset.
   */
  var errorCount = 0
  override fun onResume() {
    super.onResume()
    // A pending player error is reported on return, but the code below still tries to start or
    // rewind.
    if (player.player.playerError != null) {
      player.stop()
      requireContext().toast("无法播放该视频")
    }
    model?.let {
      // State 4 rewinds instead of starting, the same as onClick.
      if (player.state == 4) {
        player.seekTo(0)
      } else {
        player.start()
      }
    }
  }

  override fun onPause() {
    super.onPause()
    model?.let {
      // The pause icon is shown so the page looks paused when the user comes back.
      player.pause()
      requireView().findViewById<ImageView>(R.id.pause)
        .visible()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Stopped before release so playback ends before the player's resources are freed.
    player.apply {
      stop()
      release()
    }
  }

  override fun onClick(v: View?) {
    when (this.player.state) {
      // State 1 gets a fresh error budget and reloads the source, so a tap retries a video the
      // listener gave up on.
      1 -> {
        errorCount = 0
        player.dataSource = model?.contents?.firstOrNull()?.video?.let { Uri.parse(it) }
        player.start()
      }
      2, 3 -> {
        // playWhenReady tells a running video from a paused one, so the tap toggles between them
        // and the pause icon follows.
        if (player.player.playWhenReady) {
          player.pause()
          requireView().findViewById<ImageView>(R.id.pause)
            .visible()
        } else {
          player.start()
          requireView().findViewById<ImageView>(R.id.pause)
            .gone()
        }
      }
      4 -> {
        player.seekTo(0)
      }
    }
  }
}
