/*
 * Edit panel for the email settings held on the server. At construction it requests eight option
 * values and builds a labelled text field for each, in an incoming group and an outgoing group;
 * saveChanges sends every field's text back. The EmailOpt constants carry the key used on the
 * wire, returned by toString, and the localized label text. Values read from the server are kept
 * by key string in m_current, while m_props maps each displayed option to its text field, so an
 * option that was never given a field is neither shown nor saved.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

public class EmailOptionsPanel extends EditPanel
{
   /**
    * Each constant pairs the server option key with a label loaded from the TextResources bundle
    * when the enum is first used.
    */
   public enum EmailOpt
   {
      EmailInPop("INI_EMAIL_IN_POP3",
                 ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("POP3_server_for_reading_email")),
      EmailInSmtp("INI_EMAIL_IN_SMTP",
                  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("SMTP_server_for_reading_email")),
      EmailInUser("INI_EMAIL_IN_USER",
                  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("User_name_for_reading_email")),
      EmailInPass("INI_EMAIL_IN_PASS",
                  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Password_for_reading_email")),
      EmailInDB("INI_EMAIL_IN_DEFAULT_DB",
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Default_database_for_reading_email")),
      EmailInDBField("INI_EMAIL_IN_DEFAULT_DB_FIELD",
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Default_database_field_for_input_from_email_not_assigned_to_a_field")),
      EmailOutPop("INI_EMAIL_OUT_POP3",
                  ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("POP3_server_for_sending_email")),
      EmailOutSmtp("INI_EMAIL_OUT_SMTP",
                   ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("SMTP_server_for_sending_email")),
      EmailOutUser("INI_EMAIL_OUT_USER",
                   ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("User_name_for_sending_email")),
      EmailOutPass("INI_EMAIL_OUT_PASS",
                   ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Password_for_sending_email"));

      EmailOpt(String text, String desc)
      {
        m_text = text;
        m_desc = desc;
      }

      /**
       * Returns the key, not the constant name, so appending a constant to a buffer writes for
       * example INI_EMAIL_IN_POP3.
       */
      public String toString()
      {
         return m_text;
      }

      public String getDesc()
      {
         return m_desc;
      }

      String m_text;
      String m_desc;
   };

   public EmailOptionsPanel(EditItems internalFrame, JPanel panel, PhDTFrame main)
   {
      m_main = main;
      m_infoPanel = panel;
      m_internalFrame = internalFrame;
      // m_props must exist before initCenter runs, because addProp stores each field in it;
      // m_current is already set by its field initializer.
      m_props = new HashMap<EmailOpt, JTextField>();

      Action save = new SaveEmailOptionsAction(m_infoPanel, main, this, m_internalFrame);
      Action cancel = new CancelEmailOptionsAction(m_infoPanel, this, m_internalFrame);

      // Adds the save/cancel button strip to SOUTH before the centre content is built.
      init(save, cancel);

      JPanel p = new JPanel();
      SpringLayout layout = new SpringLayout();
      p.setLayout(layout);

      p.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Email_options")));

      m_inEmailPanel = new JPanel();
      SpringLayout layout2 = new SpringLayout();
      m_inEmailPanel.setLayout(layout2);
      m_inEmailPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("In_Email")));

      m_outEmailPanel = new JPanel();
      SpringLayout layout3 = new SpringLayout();
      m_outEmailPanel.setLayout(layout3);
      m_outEmailPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Out_Email")));

      p.add(m_inEmailPanel);
      p.add(m_outEmailPanel);

      initCenter();

      // Three rows in one column: the heading label, the incoming group and the outgoing group.
      SpringUtilities.makeCompactGrid(p,
                                      3, 1,
                                      6, 6, //initX, initY
                                      6, 6, //xPad, yPad
                                      false, true);

      add(p, BorderLayout.CENTER);
   }

   public String getPropVal(EmailOpt opt)
   {
      // Null for options that were never given a field, such as EmailInSmtp and EmailOutPop, which
      // saveChanges then skips.
      if (m_props.get(opt) == null)
      {
         return null;
      }

      return m_props.get(opt).getText();
   }

   public String getPropKey(EmailOpt opt)
   {
      return opt.toString();
   }

   /**
    * Fetches the current values first and then builds the fields, so they start pre-filled; the
    * request names the same eight options that are later passed to addProp.
    */
   public void initCenter()
   {
      try
      {
         StringBuffer optStr = new StringBuffer();
         optStr.append(EmailOpt.EmailInPop);
         optStr.append(",");
         optStr.append(EmailOpt.EmailInUser);
         optStr.append(",");
         optStr.append(EmailOpt.EmailInPass);
         optStr.append(",");
         optStr.append(EmailOpt.EmailInDB);
         optStr.append(",");
         optStr.append(EmailOpt.EmailInDBField);
         optStr.append(",");
         optStr.append(EmailOpt.EmailOutSmtp);
         optStr.append(",");
         optStr.append(EmailOpt.EmailOutUser);
         optStr.append(",");
         optStr.append(EmailOpt.EmailOutPass);

         // The request reads GETOPTION,INI_EMAIL_IN_POP3,INI_EMAIL_IN_USER,... with the keys in
         // the order they are appended above.
         Long txId = m_main.sendToServer("GETOPTION," + optStr.toString());

         // Lines before START are skipped unless one begins with ERROR, which aborts the read as
         // an IOException.
         String in = m_main.readFromServer(txId);
         while (!in.equals("START"))
         {
            // a user the server does not let read its settings gets no START
            if (in.startsWith("ERROR"))
               throw new IOException(in);
            in = m_main.readFromServer(txId);
         }

         in = m_main.readFromServer(txId);
         // Each line up to END is a key,value pair; the value is decoded by
         // extractAfterTransmission before it is stored under its key.
         while (!in.equals("END"))
         {
            Scanner inScanner = new Scanner(in).useDelimiter(",");
            String k = inScanner.next();
            String v = PhDTUtil.extractAfterTransmission(inScanner.next());
            m_current.put(k, v);
            in = m_main.readFromServer(txId);
         }
      }
      catch (IOException ioe)
      {
         // After a failure the fields are still built below, left empty for any key not yet read.
         m_main.commsFailed(ioe);
      }

      addProp(EmailOpt.EmailInPop, m_inEmailPanel);
      addProp(EmailOpt.EmailInUser, m_inEmailPanel);
      addProp(EmailOpt.EmailInPass, m_inEmailPanel);
      addProp(EmailOpt.EmailInDB, m_inEmailPanel);
      addProp(EmailOpt.EmailInDBField, m_inEmailPanel);
      addProp(EmailOpt.EmailOutSmtp, m_outEmailPanel);
      addProp(EmailOpt.EmailOutUser, m_outEmailPanel);
      addProp(EmailOpt.EmailOutPass, m_outEmailPanel);
      
      // Row counts must match the addProp calls for each panel: five incoming fields give 5 rows
      // of label and field, and three outgoing fields give 3.
      SpringUtilities.makeCompactGrid(m_inEmailPanel,
                                      5, 2,
                                      6, 6, //initX, initY
                                      6, 6, //xPad, yPad
                                      false, true);

      SpringUtilities.makeCompactGrid(m_outEmailPanel,
                                      3, 2,
                                      6, 6, //initX, initY
                                      6, 6, //xPad, yPad
                                      false, true);
   }

   /**
    * Adds a label and a text field to the given panel; the field is pre-filled only when the
    * server returned a value for the option's key.
    */
   public void addProp(EmailOpt prop, JPanel p)
   {
      p.add(new JLabel(prop.getDesc()));
      JTextField f = new JTextField();
      // Lets the owning frame see every change to the text.
      f.getDocument().addDocumentListener(m_internalFrame);
      if (m_current.get(prop.toString()) != null)
      {
         f.setText(m_current.get(prop.toString()));
      }
      p.add(f);
      m_props.put(prop, f);
   }

   /**
    * Builds one flat list of key,value pairs in EmailOpt declaration order, with values encoded by
    * prepareForTransmission, for example
    * SETOPTION,INI_EMAIL_IN_POP3,<value>,INI_EMAIL_IN_USER,<value>. Returns false after reporting
    * a communication failure, and true once the server's reply has been consumed.
    */
   public boolean saveChanges()
   {
      // send a message to the server with options
      StringBuffer opts = new StringBuffer();

      for (EmailOpt opt: EmailOpt.values())
      {
         String k = getPropKey(opt);
         String v = getPropVal(opt);
         if (v != null)
         {
            // A comma goes only between pairs, so the list has no leading separator.
            if (opts.length() > 0)
            {
               opts.append(",");
            }
            opts.append(k);
            opts.append(",");
            opts.append(PhDTUtil.prepareForTransmission(v));
         }
      }

      try
      {
         Long txId = m_main.sendToServer("SETOPTION," + opts);
         m_main.gobbleResult(txId);
      }
      catch (IOException ioe)
      {
         m_main.commsFailed(ioe);
         return false;
      }

      return true;
   }

   /**
    * Raw values by key string as read in initCenter; filled only during construction.
    */
   HashMap<String, String> m_current = new HashMap<String, String>();
   HashMap<EmailOpt, JTextField> m_props;
   PhDTFrame m_main;
   JPanel m_infoPanel;
   JPanel m_inEmailPanel;
   JPanel m_outEmailPanel;
   EditItems m_internalFrame;
}
