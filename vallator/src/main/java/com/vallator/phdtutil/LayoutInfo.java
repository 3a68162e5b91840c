package com.vallator.phdtutil;

/**
 * Structure to hold layout configuration information
 */
class LayoutInfo {
	/**
	 * Page that layout info is for
	 */
	public int m_page = -2;
	
	/**
	 * Position, X
	 */
	public int m_X = -2;
	
	/**
	 * Position, Y
	 */
	public int m_Y = -2;
	
	/**
	 * Construct a LayoutInfo object
	 */
	public LayoutInfo() {}
}
