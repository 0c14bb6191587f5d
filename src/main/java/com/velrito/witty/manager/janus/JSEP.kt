/*
 * Models a session description as a type plus SDP text, with Gson wire names for each type and a
 * conversion to the WebRTC type.
 */
package com.velrito.witty.manager.janus

import com.google.gson.annotations.SerializedName

import org.webrtc.SessionDescription

class JSEP {

    enum class Type(val value: String) {
        @SerializedName("offer")
        OFFER("offer"),
        @SerializedName("answer")
        ANSWER("answer"),
        @SerializedName("pranswer")
        PR_ANSWER("pranswer");

        /// 转换 SessionDescription.Type
        fun sdpType(): SessionDescription.Type {
            return when (this) {
                OFFER -> SessionDescription.Type.OFFER
                ANSWER -> SessionDescription.Type.ANSWER
                PR_ANSWER -> SessionDescription.Type.PRANSWER
            }
        }

        /// 反转类型
        fun reverse(): Type {
            // Gives the type expected in reply: an offer pairs with an answer and an answer with
            // an offer, while a provisional answer maps to itself.
            return when (this) {
                OFFER -> ANSWER
                ANSWER -> OFFER
                PR_ANSWER -> PR_ANSWER
            }
        }
    }

    /**
     * The no-argument constructor leaves an offer with empty SDP until the fields are assigned.
     */
    var type: Type = Type.OFFER

    var sdp: String = ""


    /// constructor
    constructor() {}

    constructor(type: Type, sdp: String) {
        this.type = type
        this.sdp = sdp
    }

}
