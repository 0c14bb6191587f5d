/*
 * Presents a text field for writing a comment, and when the comment is published it returns the
 * trimmed text to the caller as an activity result under TEXT_CONTENT. Callers start it through
 * one of the launch helpers, which pass the hint text and whether the emoji toggle is shown. The
 * area below the field holds either the soft keyboard or an emoji panel, and two flags record
 * which one is up. Opening the keyboard clears the emoji flag, and opening the panel while the
 * keyboard is up clears the keyboard flag. Each switch changes the layout heights in a post
 * delayed by KEYBOARD_DELAY, so the change lands after the keyboard has moved.
 */
package com.velrito.witty.view.common

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.velrito.witty.R
import com.velrito.witty.common.ext.height
import com.velrito.witty.common.ext.hideKeyboard
import com.velrito.witty.common.ext.setSoftInputMode
import com.velrito.witty.common.ext.showKeyboard
import com.velrito.witty.common.impl.SimpleTextWatcher
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.ResizeConstraintLayout
import com.velrito.witty.widget.WittyButton

class CommentInputActivity : BaseActivity() {

    companion object {

        /**
         * The caller reads the published text under this key from the returned Intent.
         */
        const val TEXT_CONTENT = "text_content"

        private const val EXTRA_HINT = "extra_hint"

        private const val EXTRA_SHOW_EMOJI = "extra_show_emoji"

        /**
         * Length in milliseconds of the height animation that opens or closes the panel when the
         * keyboard is not up.
         */
        private const val ANIMATION_DURATION = 250L

        /**
         * Wait in milliseconds after hiding the keyboard or changing the soft input mode before
         * the layout heights are changed.
         */
        private const val KEYBOARD_DELAY = 100L

        /**
         * Starts the screen from an activity, and the default requestCode of 0 still gets a result
         * back because only negative codes skip it. Unlike the Fragment overload, this one keeps
         * the default opening transition.
         */
        fun launch(
            context: Activity,
            hint: String,
            showEmoji: Boolean = true,
            requestCode: Int = 0,
        ) {
            val intent =
                Intent(context, CommentInputActivity::class.java).apply {
                    putExtra(EXTRA_HINT, hint)
                    putExtra(EXTRA_SHOW_EMOJI, showEmoji)
                }
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * The result goes back to the fragment, and the host activity's opening animation is
         * turned off just after the start.
         */
        fun launch(
            context: Fragment,
            hint: String,
            showEmoji: Boolean = true,
            requestCode: Int = 0,
        ) {
            val intent =
                Intent(context.requireContext(), CommentInputActivity::class.java).apply {
                    putExtra(EXTRA_HINT, hint)
                    putExtra(EXTRA_SHOW_EMOJI, showEmoji)
                }
            context.startActivityForResult(intent, requestCode)
            // This must come after the start call so that it applies to that transition.
            context.requireActivity().overridePendingTransition(0, 0)
        }
    }

    /**
     * Built on first use; it is attached to the extension layout only the first time the panel
     * opens, but its measuredHeight is needed earlier for the animations.
     */
    private val emojiLayout: ChatNavEmojiLayout by lazy { ChatNavEmojiLayout(this) }

    private var isKeyboardShown = false

    private var isEmojiShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_input)
        initView()
        initListener()
    }

    private fun initView() {
        // Publish starts disabled because the field is empty, and the text watcher turns it on
        // once there is real text.
        findViewById<WittyButton>(R.id.btn_publish).isEnabled = false
        val hint = intent.getStringExtra(EXTRA_HINT)
        // If the extra is missing, the emoji toggle is shown.
        val showEmoji = intent.getBooleanExtra(EXTRA_SHOW_EMOJI, true)
        findViewById<EditText>(R.id.field).hint = hint
        if (showEmoji) {
            findViewById<ImageView>(R.id.emoji).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.emoji).visibility = View.GONE
        }
    }

    private fun initListener() {
        // A tap outside the input closes the screen without calling setResult, so the caller gets
        // RESULT_CANCELED.
        findViewById<ResizeConstraintLayout>(R.id.root).setOnClickListener {
            finish()
        }
        // A tap on the already focused field brings the keyboard back without a focus change.
        findViewById<EditText>(R.id.field).setOnClickListener {
            showKeyboardIfEmojiShown()
        }
        findViewById<EditText>(R.id.field).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showKeyboardIfEmojiShown()
            }
        }
        findViewById<EditText>(R.id.field).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Text that is only spaces, such as "   ", trims to empty and keeps the button
                // disabled.
                findViewById<WittyButton>(R.id.btn_publish).isEnabled = s.toString().trim().isNotEmpty()
            }
        })
        findViewById<WittyButton>(R.id.btn_publish).setOnClickListener {
            clickSendText()
        }
        findViewById<ImageView>(R.id.emoji).setOnClickListener {
            if (isEmojiShown) {
                hideEmoji()
            } else {
                showEmoji()
            }
        }

        // Both measure specs are 0, which means UNSPECIFIED, so the panel reports its natural
        // height before it has a parent.
        emojiLayout.measure(0, 0)
        emojiLayout.setOnEmojiListener(object : ChatNavEmojiLayout.OnEmojiListener {
            override fun onEmoji(emoji: String) {
                // The emoji is always added at the end of the text, wherever the cursor is.
                findViewById<EditText>(R.id.field).append(emoji)
            }

            // Moves the cursor to the end when it sits at the start, then sends a delete key.
            override fun onFallback() {
                // Only a key-down event is built and sent, and it is flagged as coming from the
                // soft keyboard.
                val down = KeyEvent(
                    0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
                )
                // For example, with "abc" and the cursor at 0, the cursor moves to 3 and the
                // delete then removes "c".
                if (findViewById<EditText>(R.id.field).selectionStart == 0 && findViewById<EditText>(R.id.field).selectionEnd == 0 && findViewById<EditText>(R.id.field).text.isNotEmpty()) {
                    findViewById<EditText>(R.id.field).setSelection(findViewById<EditText>(R.id.field).text.length)
                }
                findViewById<EditText>(R.id.field).dispatchKeyEvent(down)
            }
        })

        // Posted so that the keyboard request runs after the field has been attached and laid out.
        findViewById<EditText>(R.id.field).post { findViewById<EditText>(R.id.field).showKeyboard() }
    }

    /**
     * Empty or blank text finishes without a result. Otherwise the result is set first and the
     * field is cleared before finishing.
     */
    private fun clickSendText() {
        val content = findViewById<EditText>(R.id.field).text.toString().trim()
        if (content.isNotEmpty()) {
            val data = Intent().apply {
                putExtra(TEXT_CONTENT, content)
            }
            setResult(Activity.RESULT_OK, data)
            findViewById<EditText>(R.id.field).setText(null)
        }
        finish()
    }

    private fun showEmoji() {
        if (!isEmojiShown) {
            // The parent check stops the panel from being added twice, because adding a view that
            // already has a parent throws.
            if (emojiLayout.parent == null) {
                findViewById<LinearLayout>(R.id.extension_layout).addView(emojiLayout)
            }
            // With the keyboard up, the height is set in one step after the keyboard hides.
            // Otherwise it grows over time, for example from 1 to a measured 600 px over 250 ms.
            if (this.isKeyboardShown) {
                showEmojiIfKeyboardShown()
            } else {
                val animator = ObjectAnimator().apply {
                    setIntValues(1, emojiLayout.measuredHeight)
                    addUpdateListener { animation ->
                        findViewById<LinearLayout>(R.id.extension_layout).layoutParams.height = animation.animatedValue as Int
                        findViewById<LinearLayout>(R.id.extension_layout).requestLayout()
                    }
                    duration = ANIMATION_DURATION
                }
                animator.start()
            }
            isEmojiShown = true
        }
    }

    /**
     * Shrinks the area back to 1 px but leaves the panel attached, and does not change the
     * keyboard flag.
     */
    private fun hideEmoji() {
        if (isEmojiShown) {
            val animator = ObjectAnimator().apply {
                setIntValues(emojiLayout.measuredHeight, 1)
                addUpdateListener { animation ->
                    findViewById<LinearLayout>(R.id.extension_layout).layoutParams.height = animation.animatedValue as Int
                    findViewById<LinearLayout>(R.id.extension_layout).requestLayout()
                }
                duration = ANIMATION_DURATION
            }
            animator.start()
            isEmojiShown = false
        }
    }

    /**
     * The root is pinned at its current height while the keyboard hides. After the delay the root
     * fills its parent again and the extension area takes the panel's height, so the panel fills
     * the space the keyboard left.
     */
    private fun showEmojiIfKeyboardShown() {
        lockParentSize()
        findViewById<EditText>(R.id.field).hideKeyboard()
        findViewById<ResizeConstraintLayout>(R.id.root).postDelayed({
            unlockParentSize()
            findViewById<LinearLayout>(R.id.extension_layout).height(emojiLayout.measuredHeight)
        }, KEYBOARD_DELAY)
        isKeyboardShown = false
    }

    /**
     * While the panel is up, ADJUST_NOTHING stops the window from resizing as the keyboard opens
     * over the panel. After the delay it goes back to ADJUST_RESIZE and the panel area collapses
     * to 1 px. The keyboard flag is set either way.
     */
    private fun showKeyboardIfEmojiShown() {
        if (isEmojiShown) {
            (this as? AppCompatActivity)?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            findViewById<ResizeConstraintLayout>(R.id.root).postDelayed({
                (this as? AppCompatActivity)?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                findViewById<LinearLayout>(R.id.extension_layout).height(1)
            }, KEYBOARD_DELAY)
            isEmojiShown = false
        }
        isKeyboardShown = true
    }

    // Pins the root height so the layout does not jump while the keyboard closes.
    private fun lockParentSize() {
        // Writes the root's current measured height back as a fixed layout height.
        findViewById<ResizeConstraintLayout>(R.id.root).height(findViewById<ResizeConstraintLayout>(R.id.root).height)
    }

    private fun unlockParentSize() {
        findViewById<ResizeConstraintLayout>(R.id.root).height(ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Every close that goes through finish, including a root tap and publishing, skips the exit
     * animation.
     */
    override fun finish() {
        overridePendingTransition(0, 0)
        super.finish()
    }
}
