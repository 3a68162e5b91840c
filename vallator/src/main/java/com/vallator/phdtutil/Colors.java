/*
 * Plain holder pairing a foreground color with a background color.
 */
package com.vallator.phdtutil;

import java.awt.Color;

class Colors {

    public Colors(Color f, Color b) {
        m_fore = f;
        m_back = b;
    }

    Color m_fore;
    Color m_back;
}
