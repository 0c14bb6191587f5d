/*
 * Collects a teacher application: name, institution, a profession picked from a dropdown popup, an
 * ID number, and gallery images for the ID back, the ID front and an optional extra slot. Click
 * listeners write into the shared fields sex, profession, id_back, id_front and more, and the
 * submit button reads them. Each image slot starts the gallery through choosePicture with its own
 * request code. onActivityResult uses that code to choose which field and preview receive the
 * picked image.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.hideKeyboard
import com.velrito.witty.common.ext.setInputFilter
import com.velrito.witty.common.ext.toast
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.SingleSelectListPopupWindow
import com.velrito.witty.view.me.adapter.CertTextAdapter
import kotlinx.android.synthetic.main.activity_apply_teacher.*

class ApplyTeacherActivity : BaseActivity() {

    // Set to 1 by rbBoy and 2 by rbGirl; if the group never reports a change it stays 1.
    var sex = 1
    // Stays null until a popup item is chosen, and the submit check reads null as "not chosen".
    var profession: String? = null
    // Holds the path of the picked Uri; null until a pick returns with a path.
    var id_back: String? = null
    var id_front: String? = null
    // Path of the extra image; submit never requires it.
    var more: String? = null

    private val adapter: CertTextAdapter by lazy { CertTextAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_teacher)
        et_id_num.setInputFilter()
        title_bar.setLeftClickListener(View.OnClickListener {
            finish()
        })

        // Any checked id other than rbBoy or rbGirl leaves sex unchanged.
        rg_group.setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.rbBoy -> sex = 1
                R.id.rbGirl -> sex = 2
            }
        }
        tv_profession.setOnClickListener {
            et_name.hideKeyboard()
            et_institution.hideKeyboard()
            // The current profession is passed in with the list, and the callback stores the
            // chosen name and shows it in tv_profession.
            val listPopup = SingleSelectListPopupWindow(this, 1, arrayListOf(
                    "播音主持专业本科",
                    "表演专业本科",
                    "语言专业本科",
                    "空乘专业本科"
            ), profession) { name, _ ->
                profession = name
                tv_profession.text = profession
            }
            listPopup.width = dip(180)
            listPopup.setOnDismissListener {
                iv_select_expand.rotation = 0f
            }
            // The popup opens beside the arrow, shifted 70 px sideways; the arrow turns 180
            // degrees while it is open and the dismiss listener turns it back to 0.
            listPopup.showAsDropDown(iv_select_expand, 70, 0, Gravity.END)
            iv_select_expand.rotation = 180f
        }

        layout_id_back.setOnClickListener {
            choosePicture(REQUEST_CODE_PHOTO_BACK)
        }
        layout_id_front.setOnClickListener {
            choosePicture(REQUEST_CODE_PHOTO_FRONT)
        }
        iv_more.setOnClickListener {
            choosePicture(REQUEST_CODE_PHOTO_MORE)
        }
        ev_desc.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against 500, e.g. 12 characters gives "12/500"; a null
                // Editable counts as 0.
                tv_desc_count.text = "${s?.length ?: 0}/500"
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // The checks run in a fixed order, and the first failure shows its toast and returns, so
        // only one message appears per tap.
        btn_ok.setOnClickListener {
            val name = et_name.text.toString()
            if (name.isEmpty()) {
                toast("请输入姓名")
                return@setOnClickListener
            }
            val inst = et_institution.text.toString()
            if (inst.isEmpty()) {
                toast("请输入就读院系")
                return@setOnClickListener
            }
            if (profession == null) {
                toast("请选择您的专业")
                return@setOnClickListener
            }
            val id = et_id_num.text.toString()
            if (id.isEmpty()) {
                toast("请输入身份证")
                return@setOnClickListener
            }
            if (id_back == null) {
                toast("请选择身份证反面")
                return@setOnClickListener
            }
            if (id_front == null) {
                toast("请选择身份证正面")
                return@setOnClickListener
            }

        }
        // Three fixed strings become three rows in a vertical list.
        val texts = arrayListOf("1","2","3")
        adapter.addAll(texts)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the earlier value and preview unchanged.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_PHOTO_BACK -> {
                    // The field is set only when the returned Uri has a path, and the preview
                    // loads from the full Uri.
                    data?.data?.path?.let {
                        id_back = it
                        iv_id_back.setImageURI(data.data)
                    }
                }
                REQUEST_CODE_PHOTO_FRONT -> {
                    data?.data?.path?.let {
                        id_front = it
                        iv_id_front.setImageURI(data.data)
                    }
                }
                REQUEST_CODE_PHOTO_MORE -> {
                    data?.data?.path?.let {
                        more = it
                        iv_more.setImageURI(data.data)
                    }
                }
            }
        }
    }

    // All three image slots go through this method; the request code tells onActivityResult which
    // slot to fill.
    private fun choosePicture(requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, requestCode)
    }

    companion object {

        /**
         * These codes must stay distinct because onActivityResult picks the slot by matching them.
         */
        private const val REQUEST_CODE_PHOTO_BACK: Int = 301
        private const val REQUEST_CODE_PHOTO_FRONT = 302
        private const val REQUEST_CODE_PHOTO_MORE: Int = 303

        fun launch(context: Context) {
            val intent = Intent(context, ApplyTeacherActivity::class.java)
            context.startActivity(intent)
        }
    }
}
