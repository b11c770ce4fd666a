/* Stand-in for MyDoggy's ExtendedTableLayout (not the real MyDoggy library): a TableLayout that can
 * report its minimum size as its preferred size. */
package org.noos.xing.mydoggy.plaf.ui.cmp;

import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.awt.Dimension;

public class ExtendedTableLayout extends TableLayout {

    private final boolean useMinimum;

    public ExtendedTableLayout(double[][] sizes, boolean useMinimum) {
        super(sizes);
        this.useMinimum = useMinimum;
    }

    @Override
    public Dimension preferredLayoutSize(Container container) {
        return useMinimum ? minimumLayoutSize(container) : super.preferredLayoutSize(container);
    }
}
