// Stand-in for MagicIndicator's measurable tab title interface (library not served): the bounds
// of the title's content, which wrapping indicators follow.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IMeasurablePagerTitleView extends IPagerTitleView {
    int getContentLeft();

    int getContentTop();

    int getContentRight();

    int getContentBottom();
}
