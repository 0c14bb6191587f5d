// Part of the MagicIndicator stand-in (library not served): keeps the position data, the page and
// the scroll offset that the indicators draw from.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

class PositionTracker {
    List<PositionData> positions;
    int position;
    float offset;

    /** Left, top, right, bottom (content bounds when content is true) between the page and the next. */
    float[] bounds(boolean content) {
        if (positions == null || positions.isEmpty()) return null;
        PositionData a = positions.get(Math.min(position, positions.size() - 1));
        PositionData b = positions.get(Math.min(position + 1, positions.size() - 1));
        float[] ra = content ? new float[]{a.mContentLeft, a.mContentTop, a.mContentRight, a.mContentBottom}
                : new float[]{a.mLeft, a.mTop, a.mRight, a.mBottom};
        float[] rb = content ? new float[]{b.mContentLeft, b.mContentTop, b.mContentRight, b.mContentBottom}
                : new float[]{b.mLeft, b.mTop, b.mRight, b.mBottom};
        float[] out = new float[4];
        for (int i = 0; i < 4; i++) out[i] = ra[i] + (rb[i] - ra[i]) * offset;
        return out;
    }
}
