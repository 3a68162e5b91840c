/*
 * Parses one comma-separated list entry, laid out as id,description,sortOrder,highlight plus two
 * optional colour fields, into typed values and java.awt.Color objects. A colour stays null when
 * it is absent, written as "null", empty, unparsable or negative, so callers must check it before
 * use. Entries compare by id.
 */
package com.vallator.phdtutil;

import java.awt.Color;
import java.io.IOException;
import java.util.Scanner;

public class FieldListObject implements Comparable
{
   public FieldListObject(String res) throws IOException
   {
      init(res);
   }

   private void init(String res) throws IOException
   {
      // The first four fields are required; a missing or non-numeric one makes the Scanner throw,
      // and construction fails. The description is decoded with extractAfterTransmission.
      Scanner listScanner = new Scanner(res).useDelimiter(",");
      m_id = listScanner.nextInt();
      m_description = PhDTUtil.extractAfterTransmission(listScanner.next());
      m_sortOrder = listScanner.nextInt();
      m_highlight = listScanner.nextInt();

      // The literal string "null" marks an absent colour, both when the field is missing and when
      // it is sent as such.
      m_highlightColorStr = "null";
      if (listScanner.hasNext())
      {
         m_highlightColorStr = listScanner.next();
      }

      m_highlightBackgroundColorStr = "null";
      if (listScanner.hasNext())
      {
         m_highlightBackgroundColorStr = listScanner.next();
      }

      // Default color - if set negative dec
      //
      // 11111111111111111111111111111111
      // ||||||||               ||||||||
      // 8 bits for FF: 0-255   Alpha
      // ||||||||      ||||||||Red
      //       ||||||||Green
      //                ||||||||Blue
      Color tmp = null;
      m_highlightColor = tmp;
      if (!m_highlightColorStr.equals("null") &&
         (m_highlightColorStr.length() > 0))
      {
         int rgb = 0;

         try
         {
            // Example: "16711680" parses to 0xFF0000, giving Color(255, 0, 0); any parse failure
            // is traced and treated as -1.
            rgb = Integer.parseInt(m_highlightColorStr);
         }
         catch (Exception e)
         {
            com.vallator.phdtutil.PhTrace.trace(e, m_highlightColorStr);
            rgb = -1;
         }

         // Negative values, including any with the top alpha bit set, are skipped and leave the
         // colour null.
         if (rgb >= 0)
         {
            try
            {
               m_highlightColor = new Color(rgb);
            }
            catch (Exception e)
            {
               com.vallator.phdtutil.PhTrace.trace(e);
            }
         }
      }

      // The background is decoded by the same rules as the highlight colour.
      m_backgroundColor = tmp;
      if (!m_highlightBackgroundColorStr.equals("null") &&
         (m_highlightBackgroundColorStr.length() > 0))
      {
         int rgb = 0;

         try
         {
            rgb = Integer.parseInt(m_highlightBackgroundColorStr);
         }
         catch (Exception e)
         {
            com.vallator.phdtutil.PhTrace.trace(e, m_highlightBackgroundColorStr);
            rgb = -1;
         }

         if (rgb >= 0)
         {
            try
            {
               m_backgroundColor = new Color(rgb);
            }
            catch (Exception e)
            {
               com.vallator.phdtutil.PhTrace.trace(e);
            }
         }
      }
   }

   public int getId()
   {
      return m_id;
   }

   public String getDescription()
   {
      return m_description;
   }

   public int getSortOrder()
   {
      return m_sortOrder;
   }

   public int getHighlight()
   {
      return m_highlight;
   }

   public Color  getHighlightColor()
   {
      return m_highlightColor;
   }

   public Color  getBackgroundColor()
   {
      return m_backgroundColor;
   }

   /**
    * Orders by ascending id, so ids 4 and 9 give -5; anything that is not a FieldListObject
    * compares equal.
    */
   public int compareTo(Object o)
   {
      if (o instanceof FieldListObject)
      {
         return getId() - ((FieldListObject)o).getId();
      }

      return 0;
   }

   int  m_id;
   String m_description;
   int m_sortOrder;
   int m_highlight;
   String m_highlightColorStr;
   String m_highlightBackgroundColorStr;
   Color m_highlightColor;
   Color m_backgroundColor;
}
