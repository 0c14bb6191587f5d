// Stand-in for org.webrtc.EglBase (io.github.webrtc-sdk, served only with Android-only native code).
// There is no GL here: the context is a token that renderers and decoders share.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
