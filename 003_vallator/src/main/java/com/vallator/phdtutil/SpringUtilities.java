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
        int count = Math.min(rows * cols, parent.getComponentCount());

        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++)
        {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows && r * cols + c < count; r++)
                width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
            if (fillWidth && c < cols - 1)
                width = Spring.constant(width.getPreferredValue());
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
            if (!fillHeight || r < rows - 1)
                height = Spring.constant(height.getPreferredValue());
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
}
