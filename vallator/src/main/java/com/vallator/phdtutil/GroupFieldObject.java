/*
 * Holds one field's settings for a group. Its id and rights are fixed by the constructor, while
 * its grid position (x, y) and page id can be moved by setters.
 */
package com.vallator.phdtutil;

public class GroupFieldObject
{
   int m_id;
   int m_rights;
   int m_x;
   int m_y;
    /**
     * Page id, which GroupObject's setFieldX and setFieldY change together with x or y.
     */
    int m_pageId;
    
   public GroupFieldObject (int id, int rights, int x, int y, int pageId){
      m_id = id;
      m_rights = rights;
      m_x = x;
      m_y = y;
        m_pageId = pageId;
   }
   
   public int getId ()
   {
      return m_id;
   }
   
   public int getRights ()
   {
      return m_rights;
   }
   
   public int getX ()
   {
      return m_x;
   }
   
   public void setX (int x)
   {
      m_x = x;
   }
   
   public int getY ()
   {
      return m_y;
   }
   
   public void setY (int y)
   {
      m_y = y;
   }
    
    public int getPage ()
    {
        return m_pageId;
    }
    
    public void setPage (int pageId)
    {
        m_pageId = pageId;
    }
}
