package com.vallator.phdtutil;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Lays the components of a SpringLayout container out in a grid whose columns are as wide as
 * their widest cell and whose rows are as high as their highest cell.
 */
public class SpringUtilities
{
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY,
                                       int xPad, int yPad, boolean fillHeight)
    {
        makeCompactGrid(parent, rows, cols, initialX, initialY, xPad, yPad, fillHeight, false);
    }

    /**
     * @param fillHeight the last row stretches to the bottom edge of the parent; the others keep their height
     * @param fillWidth only the last column stretches to the right edge of the parent; otherwise every column may
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY,
                                       int xPad, int yPad, boolean fillHeight, boolean fillWidth)
    {
        SpringLayout layout = (SpringLayout)parent.getLayout();
        // Only the first rows*cols components are placed; any beyond that are left alone.
        int count = Math.min(rows * cols, parent.getComponentCount());

        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++)
        {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows && r * cols + c < count; r++)
                width = Spring.max(width, Spring.width(parent.getComponent(r * cols + c)));
            // A fixed column cannot stretch, so with fillWidth only the last column takes the
            // spare width.
            if (fillWidth && c < cols - 1)
                width = fixed(width);
            for (int r = 0; r < rows && r * cols + c < count; r++)
            {
                SpringLayout.Constraints constraints = layout.getConstraints(parent.getComponent(r * cols + c));
                constraints.setX(x);
                constraints.setWidth(width);
            }
            // Each column starts after the previous one plus xPad. With initialX 5, widths 100 and
            // 60 and xPad 4, the columns start at 5 and 109 and the east edge is 173.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++)
        {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols && r * cols + c < count; c++)
                height = Spring.max(height, Spring.height(parent.getComponent(r * cols + c)));
            if (!fillHeight || r < rows - 1)
                height = fixed(height);
            for (int c = 0; c < cols && r * cols + c < count; c++)
            {
                SpringLayout.Constraints constraints = layout.getConstraints(parent.getComponent(r * cols + c));
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        // Tying the parent's south and east edges to the running totals gives it a size that
        // covers the grid plus one trailing pad.
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }

    // keeps the preferred size of the given spring, read again each time the layout is reset, so that a later call sees grown cells
    private static Spring fixed(final Spring spring)
    {
        return new Spring()
        {
            private int m_value = UNSET;

            // Minimum, preferred and maximum are equal, so the layout cannot resize this spring.
            public int getMinimumValue() { return spring.getPreferredValue(); }
            public int getPreferredValue() { return spring.getPreferredValue(); }
            public int getMaximumValue() { return spring.getPreferredValue(); }
            public int getValue() { return m_value == UNSET ? getPreferredValue() : m_value; }
            public void setValue(int value)
            {
                m_value = value;
                // Passing UNSET on clears the wrapped spring's cached size, so the next layout
                // reads the cells afresh.
                if (value == UNSET)
                    spring.setValue(UNSET);
            }
        };
    }
}
