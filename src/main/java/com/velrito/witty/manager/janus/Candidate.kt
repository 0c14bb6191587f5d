/*
 * Holds an ICE candidate as nullable fields, filled either from a WebRTC IceCandidate or as a
 * marker that carries only the completed flag.
 */
package com.velrito.witty.manager.janus

import org.webrtc.IceCandidate

class Candidate {

    var candidate: String? = null

    var sdpMid: String? = null

    var sdpMLineIndex: Int? = null

    /**
     * Only the Boolean constructor sets this; the other fields then stay null.
     */
    var completed: Boolean? = null

    /// constructor
    constructor() {}

    constructor(completed: Boolean) {
        this.completed = completed
    }

    constructor(candidate: IceCandidate) {
        this.candidate = candidate.sdp
        this.sdpMid = candidate.sdpMid
        this.sdpMLineIndex = candidate.sdpMLineIndex
    }

}
