/*
 * Holds the definition of one form field (name, description, numeric type, id, default value and
 * behaviour flags). For list fields it also holds a lookup from value id to display string, with
 * optional per-string colours and font style. The lookup is filled by setListStuff from the
 * field's list entries, or by getPersonList from the user list. It is then read by
 * convertStringToLookUp, getLookUpValue and populateComboForList. setFontForListItem applies the
 * stored styling for a value to the display component, which must be set beforehand. Every
 * constructor creates the maps.
 */
package com.vallator.phdtutil;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class FieldObject
{
   /**
    * Placeholder definition: name and description are the localized Not_set text, type is 1, ids
    * are -1, every flag is false and the default value is empty.
    */
   public FieldObject()
   {
      m_name = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Not_set");
      m_description = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Not_set");
      m_type = 1;
      m_inMaster = false;
      m_fieldId = -1;
      m_masterFieldName = null;
      m_defaultValue = "";
      m_required = false;
      m_repeats = false;
      m_repeatsAsList = false;
      m_canMail = false;
      m_canBrowse = false;
      m_multiSelect = false;
      m_hideName = false;
      m_editable = false;
      m_isFileName = false;
      m_groupId = -1;
      m_propagateProperties = false;

      m_displayComponent = null;

      m_listForegrounds = new HashMap<String, Color>();
      m_listBackgrounds = new HashMap<String, Color>();
      m_highlights = new HashMap<String, Integer>();
      m_valueToString = new HashMap<Integer, String>();
   }

   /**
    * Takes master membership and the master field name explicitly, whereas the shorter constructor
    * derives membership from the id.
    */
   public FieldObject(String name,
                      String description,
                      int type,
                      boolean inMaster,
                      int id,
                      String masterFieldName,
                      String defaultValue,
                      boolean required,
                      boolean repeats,
                      boolean repeatsAsList,
                      boolean canMail,
                      boolean canBrowse,
                      boolean multiSelect,
                      boolean hideName,
                      boolean editable,
                      boolean isFileName,
                      int groupId,
                      boolean propagateProperties)
   {
      m_name = name;
      m_description = description;
      m_type = type;
      m_inMaster = inMaster;
      m_fieldId = id;
      m_masterFieldName = masterFieldName;
      m_defaultValue = defaultValue;
      m_required = required;
      m_repeats = repeats;
      m_repeatsAsList = repeatsAsList;
      m_canMail = canMail;
      m_canBrowse = canBrowse;
      m_multiSelect = multiSelect;
      m_hideName = hideName;
      m_editable = editable;
      m_isFileName = isFileName;
      m_groupId = groupId;
      m_propagateProperties = propagateProperties;

      m_displayComponent = null;

      m_listForegrounds = new HashMap<String, Color>();
      m_listBackgrounds = new HashMap<String, Color>();
      m_highlights = new HashMap<String, Integer>();
      m_valueToString = new HashMap<Integer, String>();
   }

   public FieldObject(String name,
                      String description,
                      int type,
                      int id,
                      String defaultValue,
                      boolean required,
                      boolean repeats,
                      boolean repeatsAsList,
                      boolean canMail,
                      boolean canBrowse,
                      boolean multiSelect,
                      boolean hideName,
                      boolean editable,
                      boolean isFileName,
                      int groupId,
                      boolean propagateProperties)
   {
      m_name = name;
      m_description = description;
      m_type = type;
      // Ids below 9 count as master fields: id 4 gives true, while id 9 or 12 gives false.
      // m_masterFieldName is not assigned here and keeps Java's null default.
      m_inMaster = (id >= 9) ? false : true;
      m_fieldId = id;
      m_defaultValue = defaultValue;
      m_required = required;
      m_repeats = repeats;
      m_repeatsAsList = repeatsAsList;
      m_canMail = canMail;
      m_canBrowse = canBrowse;
      m_multiSelect = multiSelect;
      m_hideName = hideName;
      m_editable = editable;
      m_isFileName = isFileName;
      m_groupId = groupId;
      m_propagateProperties = propagateProperties;
      m_displayComponent = null;
      m_listForegrounds = new HashMap<String, Color>();
      m_listBackgrounds = new HashMap<String, Color>();
      m_highlights = new HashMap<String, Integer>();
      m_valueToString = new HashMap<Integer, String>();

   }

   /**
    * setFontForListItem dereferences this component whenever a stored colour or highlight matches,
    * so set it before that call.
    */
   public void setDisplayComponent(JComponent comp)
   {
      m_displayComponent = comp;
   }

   public  JComponent  getDisplayComponent()
   {
      return m_displayComponent;
   }

   public String   getFieldName()
   { return m_name; }

   public void setName(String name)
   { m_name = name;}

   public String   getDescription()
   { return m_description; }

   public void getDescription(String desc)
   { m_description = desc; }

   public int   getType()
   { return m_type; }

   public void   setType(int type)
   { m_type = type; }

   public boolean inMaster()
   { return m_inMaster; }

   public String   getMasterFieldName()
   { return m_masterFieldName; }

   public int   getId()
   { return m_fieldId; }

   /**
    * A type 5 default of "now" is handed back as the keyword itself, like any other stored
    * default; nothing converts it here.
    */
   public String   getDefaultValue()
   {
      if ((m_type == 5) && (m_defaultValue != null) && (m_defaultValue.equals("now")))
      {
         return "now";
      }
      return m_defaultValue;
   }

   public boolean  isRequired()
   { return m_required; }

   public void setRequired(boolean tf)
   { m_required = tf; }

   public boolean doesRepeat()
   { return m_repeats; }

   public void setRepeats(boolean tf)
   { m_repeats = tf; }

   public boolean doesRepeatAsList()
   { return m_repeatsAsList; }

   public void setRepeatsAsList(boolean tf)
   { m_repeatsAsList = tf; }

   public boolean canMail()
   { return m_canMail; }

   public void setCanMail(boolean tf)
   { m_canMail = tf; }

   public boolean canBrowse()
   { return m_canBrowse; }

   public void setCanBrowse(boolean tf)
   { m_canBrowse = tf; }

   public boolean  propagateProperties()
   {
      return m_propagateProperties;
   }

   public boolean  multiSelect()
   {
      return m_multiSelect;
   }

   public boolean  hideName()
   {
      return m_hideName;
   }

   public boolean  editable()
   {
      return m_editable;
   }

   public boolean  isFileName()
   {
      return m_isFileName;
   }

   public int  groupId()
   {
      return m_groupId;
   }

   /**
    * Reverse lookup by a linear scan of the id map; null or no match gives -1. With {3:"Open",
    * 5:"Closed"}, "Closed" returns 5. If two ids share a string, whichever one HashMap iteration
    * reaches first wins.
    */
   public int  convertStringToLookUp(String s)
   {
      if (s == null)
      {
         return -1;
      }

      for (Integer k: m_valueToString.keySet())
      {
         if (s.equals(m_valueToString.get(k)))
         {
            return k;
         }
      }

      return -1;
   }

   /**
    * Unknown ids give an empty string rather than null, so the result can go straight into a text
    * component.
    */
   public String getLookUpValue(int id)
   {
      if ((m_valueToString != null) && (m_valueToString.get(id) != null))
      {
         return m_valueToString.get(id);
      }

      return "";
   }

   /**
    * Adds every lookup string in HashMap iteration order, not id order, without clearing items
    * already in the combo. The entry equal to current is selected; otherwise the selection is left
    * as the combo sets it.
    */
   public void populateComboForList(JComboBox c, String current)
   {
      for (String s: m_valueToString.values())
      {
         c.addItem(s);
         if (s.equals(current))
         {
            c.setSelectedItem(s);
         }
      }
   }

   /**
    * Maps each user's id to their user name in the same lookup used by list fields; an id already
    * present is overwritten.
    */
   public void getPersonList(PhDTFrame frame)
   {
      ArrayList<UserObject> users = frame.getUtils().getUserObjects(frame);
      for (UserObject user: users)
      {
         m_valueToString.put(user.getId(), user.getUserName());
      }
   }

   /**
    * For each list entry with this field id, stores id to description and the highlight value, and
    * stores each colour only when the entry has one. The styling maps are keyed by description, so
    * two entries with the same text share the style of the later one.
    */
   public void setListStuff(PhDTFrame frame)
   {
      Iterator it = frame.getUtils().getFieldListObjects(frame, getId()).iterator();
      while (it.hasNext())
      {
         FieldListObject o = (FieldListObject)it.next();
         m_valueToString.put(o.getId(), o.getDescription());
         if (o.getHighlightColor() != null)
         {
            m_listForegrounds.put(o.getDescription(), o.getHighlightColor());
         }
         if (o.getBackgroundColor() != null)
         {
            m_listBackgrounds.put(o.getDescription(), o.getBackgroundColor());
         }
         m_highlights.put(o.getDescription(), o.getHighlight());
      }
   }

   /**
    * Applies whatever styling is stored for the displayed string, skipping each part that is
    * absent. The highlight is a Font style passed to deriveFont(int), so 1 gives bold and 3 gives
    * bold italic.
    */
   public  void   setFontForListItem(String val)
   {
      Color background = m_listBackgrounds.get(val);
      if (background != null)
      {
         m_displayComponent.setBackground(background);
      }

      Color foreground = m_listForegrounds.get(val);
      if (foreground != null)
      {
         m_displayComponent.setForeground(foreground);
      }

      Integer highlights = m_highlights.get(val);
      if (highlights != null)
      {
         Font f = m_displayComponent.getFont();
         f = f.deriveFont(highlights.intValue());
         m_displayComponent.setFont(f);
      }
   }

   /**
    * These colour accessors work on the same description-keyed maps that setListStuff fills; the
    * setters overwrite any entry for that string.
    */
   public Color   getBackground(String val)
   {
      return m_listBackgrounds.get(val);
   }

   public void   setBackground(String val, Color col)
   {
      m_listBackgrounds.put(val, col);
   }
   public Color   getForeground(String val)
   {
      return m_listForegrounds.get(val);
   }
   public void   setForeground(String val, Color col)
   {
      m_listForegrounds.put(val, col);
   }

   /**
    * Null when no highlight was stored for the string.
    */
   public Integer   getHighlight(String val)
   {
      return m_highlights.get(val);
   }

   public void   setHighlight(String val, Integer highlights)
   {
      m_highlights.put(val, highlights);
   }

   /**
    * The name is returned so that a combo or list of fields shows field names.
    */
   public String toString()
   {
      return getFieldName();
   }
   
   String   m_name;
   String   m_description;
   int      m_type;
   boolean  m_inMaster;
   int      m_fieldId;
   String   m_masterFieldName; // field name if in master, else null
   String   m_defaultValue;
   boolean  m_required;
   boolean  m_repeats;
   boolean  m_repeatsAsList;
   boolean  m_canMail;
   boolean  m_canBrowse;
   boolean  m_multiSelect;
   boolean  m_hideName;
   boolean  m_isFileName;
   boolean  m_editable;
   int      m_groupId;
   boolean  m_propagateProperties;
   JComponent m_displayComponent; // Display comp for field

   // List specific stuff
   HashMap<String, Color> m_listForegrounds;
   HashMap<String, Color> m_listBackgrounds;
   HashMap<String, Integer> m_highlights;
   /**
    * Lookup from value id to display string, shared by list fields and person lists; the styling
    * maps above are keyed by that string instead.
    */
   HashMap<Integer, String>   m_valueToString;
}
