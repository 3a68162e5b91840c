/*
 * Builds a user from one comma-separated server row, reading the fields in a fixed order and
 * unescaping the text values, and answers write questions through the user's group.
 */
package com.vallator.phdtutil;

import java.util.Scanner;

/**
 * A user, as the server lists it: id, name, description, group, e-mail address, active and last filter.
 */
public class UserObject
{
   int m_id;
   String m_userName;
   String m_description;
   int m_groupId;
   String m_emailAddress;
   boolean m_active;
   int m_lastFilterId;
   /**
    * The constructor leaves this null, and while it is null canWriteFieldId answers false.
    */
   GroupObject m_group;

   public UserObject(String row)
   {
      // Text values arrive escaped, so a comma inside a name cannot split the row. For the row
      // "7,ann,Tester,2,ann@x,true,0" this gives id 7, group 2, active and last filter 0. A short
      // row makes Scanner throw NoSuchElementException, and a non-number where an int is read
      // makes it throw InputMismatchException.
      Scanner scanner = new Scanner(row).useDelimiter(",");
      m_id = scanner.nextInt();
      m_userName = PhDTUtil.extractAfterTransmission(scanner.next());
      m_description = PhDTUtil.extractAfterTransmission(scanner.next());
      m_groupId = scanner.nextInt();
      m_emailAddress = PhDTUtil.extractAfterTransmission(scanner.next());
      // nextBoolean takes "true" or "false" in any letter case.
      m_active = scanner.nextBoolean();
      m_lastFilterId = scanner.nextInt();
   }

   public int getId()
   {
      return m_id;
   }

   public String getUserName()
   {
      return m_userName;
   }

   public String getDescription()
   {
      return m_description;
   }

   public int getGroupId()
   {
      return m_groupId;
   }

   public String getEmailAddress()
   {
      return m_emailAddress;
   }

   public boolean isActive()
   {
      return m_active;
   }

   public int getLastFilterId()
   {
      return m_lastFilterId;
   }

   public void setLastFilterId(int id)
   {
      m_lastFilterId = id;
   }

   public GroupObject groupObject()
   {
      return m_group;
   }

   /**
    * @return whether the user's group may write the field in defects of the type
    */
   public boolean canWriteFieldId(int type, int fieldId)
   {
      // Write needs rights of 2 or more for that type and field. A group given rights 1 for field
      // 5 in type 1 and rights 2 in type 2 lets the user write field 5 in type 2 only.
      return m_group != null && m_group.getFieldRights(type, fieldId) >= 2;
   }

   public String toString()
   {
      return m_userName;
   }
}
