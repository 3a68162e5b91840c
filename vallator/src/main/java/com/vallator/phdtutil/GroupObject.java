/*
 * Keeps a group's name and edit flags, plus a two-level map: from field type to GroupTypeObject,
 * and from field id to GroupFieldObject inside it. Most getters fill gaps as they read. A missing
 * type is created with rights 2, and getFieldX, getFieldY and getPageId also create a missing
 * field with rights 2, x 0, page 0 and the next free row. setFieldX and setFieldY need the field
 * to exist already, so setFieldInfo or one of those getters must run first for that field.
 */
package com.vallator.phdtutil;

import java.util.HashMap;

public class GroupObject
{
   private int     m_id;
   private String  m_name;
   private String  m_description;
   private boolean m_editUsers;
   private boolean m_editGroups;
   /**
    * Maps a type id to its settings; entries are only added or replaced, never removed.
    */
   private HashMap<Integer,GroupTypeObject> m_types;
   
   public GroupObject (int id, String name, boolean editUsers, boolean editGroups){
      m_id = id;
      m_name = name;
      m_editUsers = editUsers;
        m_editGroups = editGroups;
	   
       m_types = new HashMap<Integer,GroupTypeObject>();
   }
   
   public int getId ()
   {
      return m_id;
   }

   public String getGroupName ()
   {
      return m_name;
   }

    public boolean editUsers ()
    {
        return m_editUsers;
    }

   public boolean editGroups ()
   {
       return m_editGroups;
   }

   public void setFieldInfo (int fieldType, int field, int rights, int x, int y, int pageId){
	   GroupTypeObject obj = m_types.get(fieldType);
       HashMap<Integer,GroupFieldObject> fields;
       
	   if(obj == null){
		  // Creates the type with rights 2 so the new field has a container. An existing field
		  // entry with the same id is replaced.
		  setTypeInfo (fieldType, 2);
          obj = m_types.get(fieldType);
	   }      
       
        fields = obj.getGroupFieldObjects();
	   fields.put(field, new GroupFieldObject (field, rights, x, y, pageId));
   }
   
   public void setTypeInfo (int type, int rights){
       // Replaces any existing entry for the type, so fields stored under the old object are no
       // longer reached through this group.
       m_types.put(type, new GroupTypeObject (type, rights));
   }

   public int getFieldRights (int fieldType, int field){
       GroupTypeObject gto;
       HashMap<Integer,GroupFieldObject> fields;
       
       // A field type of -1 searches all types for the first positive rights value
       if (fieldType == -1){
           // HashMap iteration order is unspecified, so if several types give the field positive
           // rights, which one is returned is not fixed. This branch creates nothing and gives 0
           // when none match.
           for (GroupTypeObject typeObj : m_types.values()) {
               gto = typeObj;
               if (gto == null){
                   setTypeInfo (fieldType, 2);
                   gto = m_types.get(fieldType);
               }
               fields = gto.getGroupFieldObjects();
               GroupFieldObject obj = fields.get(field);
               if((obj != null)&&fields.get(field).getRights() > 0){
                   return fields.get(field).getRights();
               }
           }
       }
       else{
           // A missing type is created here, but a missing field is not, so its rights read as 0.
           gto = m_types.get(fieldType);
           if (gto == null){
               setTypeInfo (fieldType, 2);
               gto = m_types.get(fieldType);
           }
           fields = gto.getGroupFieldObjects();
           GroupFieldObject obj = fields.get(field);
           if(obj != null){
               return fields.get(field).getRights();
           }
       }
       
       return 0;
   }
   
   public int getFieldX (int fieldType, int field){
       GroupTypeObject gto = m_types.get(fieldType);
       HashMap<Integer,GroupFieldObject> fields;

       if (gto == null){
           setTypeInfo (fieldType, 2);
           gto = m_types.get(fieldType);
       }
       
       fields = gto.getGroupFieldObjects();
       if (fields.get(field) == null){
           // A field seen for the first time gets rights 2, x 0, page 0, and row nextY(gto), one
           // past the highest row used in its type.
           fields.put(field, new GroupFieldObject(field, 2, 0, nextY(gto), 0));
       }
       
       return fields.get(field).getX();
   }
   
   public void setFieldX (int fieldType, int field, int x, int page){
       GroupTypeObject gto = m_types.get(fieldType);
       HashMap<Integer,GroupFieldObject> fields;

       if (gto == null){
           setTypeInfo (fieldType, 2);
           gto = m_types.get(fieldType);
       }
       
       fields = gto.getGroupFieldObjects();
       // Throws NullPointerException if the field has no entry yet. The page is updated along with
       // x.
       fields.get(field).setX(x);
       fields.get(field).setPage(page);
   }

   public int getFieldY (int fieldType, int field){
      GroupTypeObject gto = m_types.get(fieldType);
      HashMap<Integer,GroupFieldObject> fields;

       if (gto == null){
           setTypeInfo (fieldType, 2);
           gto = m_types.get(fieldType);
       }
       
       fields = gto.getGroupFieldObjects();
       if (fields.get(field) == null){
           fields.put(field, new GroupFieldObject(field, 2, 0, nextY(gto), 0));
       }
      
      return fields.get(field).getY();
   }
   
   /**
    * Returns one more than the largest y in the type, or 0 when the type has no fields; rows 0 and
    * 3 give 4.
    */
   private int nextY (GroupTypeObject gto){
       int nextY = 0;
       HashMap<Integer,GroupFieldObject> fields = gto.getGroupFieldObjects();
       
       if (fields != null){
            for (GroupFieldObject o : fields.values()){
                if (o.getY() >= nextY){
                    nextY = o.getY()+1;
                }
            }
        }
       return nextY;
   }
   
   public void setFieldY (int fieldType, int field, int y, int page){
       GroupTypeObject obj = m_types.get(fieldType);
       HashMap<Integer,GroupFieldObject> fields;

       if(obj == null){
          setTypeInfo (fieldType, 2);
          obj = m_types.get(fieldType);
       }
       
       fields = obj.getGroupFieldObjects();
       // As in setFieldX, the field must already exist, and the page is updated along with y.
       fields.get(field).setY(y);
       fields.get(field).setPage(page);
   }
    
    public int getPageId (int fieldType, int field){
        GroupTypeObject gto = m_types.get(fieldType);
        HashMap<Integer,GroupFieldObject> fields;
        
        if (gto == null){
            setTypeInfo (fieldType, 2);
            gto = m_types.get(fieldType);
        }
        
        fields = gto.getGroupFieldObjects();
        if (fields.get(field) == null){
            fields.put(field, new GroupFieldObject(field, 2, 0, nextY(gto), 0));
        }
        
        return fields.get(field).getPage();
    }

   public int getTypeRights (int type){
       GroupTypeObject obj = m_types.get(type);
       if(obj == null){
          // An unknown type is created with rights 2, so this returns 2 for it.
          setTypeInfo (type, 2);
           obj = m_types.get(type);
       }
       
       return obj.getRights();
   }

	public String toString ()
	{	
		return m_name;
	}
    
    
}
