// Stand-in for org.webrtc.MediaConstraints (io.github.webrtc-sdk, served only with Android-only native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** The value of a key, mandatory first; null when absent. */
    String get(String key) {
        for (KeyValuePair p : mandatory) if (p.key.equals(key)) return p.value;
        for (KeyValuePair p : optional) if (p.key.equals(key)) return p.value;
        return null;
    }
}
