// Stand-in for com.vivo.push.IPushActionListener (vivo push SDK, not served by any Maven registry):
// the result of PushClient.turnOnPush, state 0 meaning success.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
