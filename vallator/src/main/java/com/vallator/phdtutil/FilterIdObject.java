/*
 * Holds a filter's id, name, description and public flag, set once by the constructor and read
 * through getters.
 */
package com.vallator.phdtutil;

public class FilterIdObject
{
   int     m_id;
   String  m_name;
   String  m_description;
   boolean m_public;
    
   public FilterIdObject (int id, String name, String desc, boolean ispublic){
      m_id = id;
      m_name = name;
      m_description = desc;
      m_public = ispublic;
   }
   
   /**
    * Returns only the name, so lists or string conversions show the filter by name.
    */
   public String toString ()
   {
      return m_name;
   }
   
   public int getId ()
   {
      return m_id;
   }
   
   public String getFilterName ()
   {
      return m_name;
   }
   
   public String getDescription ()
   {
      return m_description;
   }
   
   public boolean getPublic ()
   {
      return m_public;
   }
}
