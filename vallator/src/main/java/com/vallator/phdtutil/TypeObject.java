package com.vallator.phdtutil;

import java.io.IOException;

/**
 * A defect type: an item of the list of field 3, "Type".
 */
public class TypeObject extends FieldListObject
{
   public TypeObject(String res) throws IOException
   {
      super(res);
   }

   /**
    * The type name is the list item's description. toString returns it, so lists and combos show
    * the name.
    */
   public String getTypeName()
   {
      return getDescription();
   }

   public String toString()
   {
      return getTypeName();
   }
}
