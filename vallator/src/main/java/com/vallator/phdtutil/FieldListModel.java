/*
 * Swing list model over id/string pairs. The list shows only each item's string while the id
 * travels with it, and every change fires the matching list event so attached views refresh.
 */
package com.vallator.phdtutil;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractListModel;

class FieldListModel extends AbstractListModel
{
   public FieldListModel()
   {
   
   }
   
   public void addItem(int id, String item)
   {
      m_items.add(new IdStringObject(id, item));
      fireIntervalAdded(this, m_items.size()-1, m_items.size()-1);
   }
   
   /**
    * Out-of-range indexes are ignored without firing any event; replaceIndex behaves the same way.
    */
   public void  removeIndex(int index)
   {
      if ((index >= 0) && (index < m_items.size()))
      {
         m_items.remove(index);
         fireIntervalRemoved(this, index, index);
      }
   }

   public void  replaceIndex(int index, String val)
   {
      if ((index >= 0) && (index < m_items.size()))
      {
         IdStringObject o = m_items.get(index);
         o.m_str = val;
         fireContentsChanged(this, index, index);
      }
   }

   /**
    * Exchange two items, each keeping its id.
    */
   public void swap(int first, int second)
   {
      // Indexes are not range-checked here, so an out-of-range one makes Collections.swap throw;
      // the event covers the whole span, so swap(1,3) refreshes rows 1 to 3.
      Collections.swap(m_items, first, second);
      fireContentsChanged(this, first, second);
   }

   public int getSize()
   {
      return m_items.size();
   }
   
   public Object  getElementAt(int index)
   {
      if (m_items.get(index) != null)
      {
         return m_items.get(index).m_str;
      }
      
      return null;
   }

   /**
    * Returns the IdStringObject items themselves, whereas asStrArray copies out only the strings.
    */
   public Object[] asArray()
   {
      return m_items.toArray();
   }    
   
   public Object[]  asStrArray()
   {
      String [] arr = new String[m_items.size()];
      int index = 0;
      for (IdStringObject o: m_items)
      {
         arr[index++] = o.m_str;
      }
      
      return arr;
   }    

   ArrayList<IdStringObject> m_items = new ArrayList<IdStringObject>();
}
