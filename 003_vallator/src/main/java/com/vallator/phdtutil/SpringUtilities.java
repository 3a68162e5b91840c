package com.vallator.phdtutil;

import java.awt.Component;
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
                                       int xPad, int yPad, boolean fillWidth)
    {
        makeCompactGrid(parent, rows, cols, initialX, initialY, xPad, yPad, fillWidth, false);
    }

    /**
     * @param fillWidth the last column stretches to the right edge of the parent
     * @param fillHeight the last row stretches to the bottom edge of the parent
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY,
                                       int xPad, int yPad, boolean fillWidth, boolean fillHeight)
    {
        SpringLayout layout = (SpringLayout)parent.getLayout();
        int count = Math.min(rows * cols, parent.getComponentCount());

        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++)
        {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows && r * cols + c < count; r++)
                width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
            if (fillWidth && c == cols - 1)
                width = new FillSpring(parent, true, width, x, xPad);
            for (int r = 0; r < rows && r * cols + c < count; r++)
            {
                SpringLayout.Constraints constraints = layout.getConstraints(parent.getComponent(r * cols + c));
                constraints.setX(x);
                constraints.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++)
        {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols && r * cols + c < count; c++)
                height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
            if (fillHeight && r == rows - 1)
                height = new FillSpring(parent, false, height, y, yPad);
            for (int c = 0; c < cols && r * cols + c < count; c++)
            {
                SpringLayout.Constraints constraints = layout.getConstraints(parent.getComponent(r * cols + c));
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }

    /**
     * A size that is its cells' size when the parent is measured, and what is left of the
     * parent's size when it is laid out.
     */
    static class FillSpring extends Spring
    {
        Component m_parent;
        boolean m_width;
        Spring m_size, m_start;
        int m_pad;

        FillSpring(Component parent, boolean width, Spring size, Spring start, int pad)
        {
            m_parent = parent;
            m_width = width;
            m_size = size;
            m_start = start;
            m_pad = pad;
        }

        public int getMinimumValue() { return m_size.getMinimumValue(); }
        public int getPreferredValue() { return m_size.getPreferredValue(); }
        public int getMaximumValue() { return m_size.getMaximumValue(); }
        public void setValue(int value) { m_size.setValue(value); }

        public int getValue()
        {
            int whole = m_width ? m_parent.getWidth() : m_parent.getHeight();
            return Math.max(m_size.getPreferredValue(), whole - m_start.getValue() - m_pad);
        }
    }
}
