package com.vallator.phdtutil;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the tree of types, fields, groups and users by the names of its items.
 */
class UserGroupCellRenderer extends DefaultTreeCellRenderer
{
}
