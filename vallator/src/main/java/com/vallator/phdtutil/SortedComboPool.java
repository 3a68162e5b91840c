/*
 * Supplies new SortedComboBox instances whenever the pool must create one.
 */
package com.vallator.phdtutil;

class SortedComboPool extends ObjectPool
{

	public SortedComboPool()
	{
	}

	@Override
	Object create()
	{
		return new SortedComboBox();
	}

}
