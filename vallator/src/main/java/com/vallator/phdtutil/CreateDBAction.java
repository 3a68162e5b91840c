/*
 * A Swing action that creates a new database on the server over a text protocol and optionally
 * fills it with a prepared configuration. The constructor picks the tooltip and icon for the
 * chosen DBType and, for the test and demo kinds, fills fieldsArray with field definitions.
 * actionPerformed lists the existing database names and asks the user for a new unique one. It
 * then creates the database, asking before overwriting one that exists, switches to it, logs on
 * and updates the views. For a demo database it plays a fixed command script. For a test database
 * it creates fields through createAField and then sends the layout, group, user, status and rule
 * commands. Every server exchange goes through the frame held in m_main: a command is sent and
 * returns a transaction id, and that id is used to read the reply lines until one starting with
 * END.
 */
package com.vallator.phdtutil;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * The action's name and tooltip come from the TextResources bundle, so a missing key throws
 * MissingResourceException at construction or when the action runs.
 */
public class CreateDBAction extends AbstractAction
 {
   /**
    * Frame that owns the server connection; every send, read and gobbleResult call goes through
    * it, and it is the parent of every dialog shown here.
    */
   PhDTFrame m_main;
   /**
    * Selects which configuration actionPerformed applies after the database is created; normalDB
    * gets none of the extra commands.
    */
   DBType m_dbType;

   /**
    * normalDB produces a bare database, testDB and demoDB also add fields, layout and sample data.
    */
   public static enum DBType
    {normalDB, testDB, demoDB}
   ;

   /**
     Construct the action with the given description and tooltip text
  **/
   public CreateDBAction(PhDTFrame main, DBType dbType)
    {
      // The action name uses the same Create_DB key for every DBType; only the tooltip differs
      // between them.
      super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Create_DB"));

      // Next free slot in fieldsArray; each post-increment fills slots from 0 upward, so entries
      // keep the order written here.
      int i=0;
      // Only the test and demo kinds fill fieldsArray; for normalDB every slot stays null.
      if (dbType == CreateDBAction.DBType.testDB)
       {
         putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Create_Test_DB"));
         // Each entry's values are later read back by member name and passed unchanged to
         // createAField, so the argument order here must match what TestFieldInfo stores under
         // those names.
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("A_person"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Someone"), 6, false, false, false, false, false, false, false, true, false, -1, "", 2, null);
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("A_person_who_can_mail"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Someone_who_can_mail"), 6, false, false, false, true, false, false, false, true, false, -1, "", 2, null);
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("A_date"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Some_date"), 5, false, false, false, false, false, false, false, true, false, -1, "now", 2, null);
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("A_file_list"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("File_list"), 2, false, true, true, false, false, false, false, true, true, 1, "", 2, null);
         // The test database shares the NewData icon with the normal one; only the demo kind gets
         // its own icon.
         putValue(Action.SMALL_ICON, PhDTUtil.createToolBarIcon("NewData.gif"));
       }
      else if (dbType == CreateDBAction.DBType.demoDB)
       {
         putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Create_Demo_DB"));
         fieldsArray[i++] = new TestFieldInfo("Description", "Description of the problem", 3, false, false, false, false, false, false, false, false, false, -1, "", 2, null);
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Assigned"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Assigned_to"), 6, false, false, false, true, false, false, false, false, false, -1, "", 2, null);
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Verified"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Defect_has_been_verified"), 7, false, false, false, false, false, false, false, false, false, -1, "false", 2, null);
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Fix_date"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Some_date"), 5, false, true, false, false, false, false, false, true, false, 1, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("now"), 2, null);
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Fixed_by"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Someone"), 6, false, true, false, true, false, false, false, true, false, 1, "", 2, null);
         // The last argument begins with a comma because createAField appends it directly after
         // the new field id when it builds the ALLFIELDLIST command.
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Fix_type"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Type_of_fix"), 4, false, true, false, false, false, false, false, true, false, 1, "", 2, ",-1,doc%20change,0,null,null,0,-1,code%20change,1,null,null,0");
         fieldsArray[i++] = new TestFieldInfo("Fix Description", "Description of fix", 2, false, true, false, false, false, false, false, true, false, 1, "", 2, null);
         fieldsArray[i++] = new TestFieldInfo(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Files"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Associated_files"), 2, false, true, true, false, false, false, false, false, true, 0, "", 2, null);
         putValue(Action.SMALL_ICON, PhDTUtil.createToolBarIcon("NewDemoData.gif"));
       }
      else
       {
         // With no special configuration the tooltip repeats the action name.
         putValue(Action.SHORT_DESCRIPTION, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Create_DB"));
         putValue(Action.SMALL_ICON, PhDTUtil.createToolBarIcon("NewData.gif"));
       }
      // Stored after the branches; the constructor needs neither field, only its dbType parameter.
      m_main = main;
      m_dbType = dbType;
    }

   /**
    * Ten slots, of which the test kind fills 4 and the demo kind 8. The field initializer runs
    * before the constructor body, so the array already exists when the branches above fill it,
    * although it is declared below them. Unfilled slots stay null and are skipped when fields are
    * created.
    */
   TestFieldInfo[] fieldsArray = new TestFieldInfo[10];

   /**
    * All steps share one try block, so an exception anywhere stops the remaining commands and only
    * logs it; whatever was sent before stays applied on the server.
    */
   public void actionPerformed(ActionEvent e)
    {
      try
       {
         // get the names of the existing databases
         long txId = m_main.sendToServer("LIST,DATABASES");
         String in = m_main.readFromServer(txId);
         while (!in.startsWith("START"))
           in = m_main.readFromServer(txId);
         in = m_main.readFromServer(txId);    // read first that isn't <Start>
         // The names are handed to the dialog so it can refuse a name that is already in use.
         ArrayList<String> existingNames = new ArrayList<String>();
         while (!in.startsWith("END"))
          {
            existingNames.add(in);
            in = m_main.readFromServer(txId);
          }
         // dialog to ask for database name
         GetUniqueStringDialog dialog = new GetUniqueStringDialog(m_main, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Enter_database_name"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Enter_database_name"), existingNames.toArray(), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Create_database"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cancel"));
         dialog.setVisible(true);
         // getValidatedText is read right after setVisible returns, and null is the cancel signal
         // checked next.
         String name = dialog.getValidatedText();
         if (name == null)
           return;   // means the dialog was cancelled

         // create database
         boolean exists = false;
         // The first create attempt does not overwrite. An ERROR line has the form ERROR,code,...;
         // for example ERROR,EXISTS leads to the overwrite question, while any other code shows a
         // warning and stops.
         txId = m_main.sendToServer("CREATE,DATABASE," + name);
         in = m_main.readFromServer(txId);
         while (!in.startsWith("END"))
          {
            if (in.startsWith("ERROR"))
             {
               // The first next() consumes the ERROR token and the second returns the code. A line
               // with no second token throws NoSuchElementException, which reaches the outer
               // catch.
               Scanner inScanner = new Scanner(in).useDelimiter(",");
               inScanner.next();   // ignore fixed string
               String err = inScanner.next();
               if (!err.equals("EXISTS"))
                {
                  // The database name and the server's error code are passed as the first and
                  // second format arguments of the bundle message.
                  JOptionPane.showMessageDialog(m_main, MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cannot_create_database"), name, err), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.WARNING_MESSAGE);
                  return;
                }
               // database exists - get confirmation
               exists = true;
               // Any answer other than OK, including closing the dialog, returns without touching
               // the existing database.
               int opt = JOptionPane.showConfirmDialog(m_main, MessageFormat.format(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Database_exists_Overwrite"), name), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Warning"), JOptionPane.OK_CANCEL_OPTION);
               // After OK the loop goes on reading until END, so the rest of this reply is
               // consumed before the next command is sent.
               if (opt == JOptionPane.OK_OPTION)
                 ;   // good
               else
                 return;
             }
            in = m_main.readFromServer(txId);
          }  // end creating database
         // if database already exists, re-create
         if (exists)
          {
            // The trailing true is sent only when the first reply reported EXISTS. An ERROR in
            // this reply returns with no message to the user.
            txId = m_main.sendToServer("CREATE,DATABASE," + name + ",true");
            in = m_main.readFromServer(txId);
            while (!in.startsWith("END"))
             {
               if (in.startsWith("ERROR"))
                {
                  return;
                }
               in = m_main.readFromServer(txId);
             }
          }
         // use the database and logon
         txId = m_main.sendToServer("USE," + name);
         m_main.gobbleResult(txId);
         // Logs on with the Admin credentials from the bundle. The result of logon decides what
         // enableCommsRelatedStuff switches on.
         m_main.enableCommsRelatedStuff(m_main.logon(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Admin"), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("password"), name, false, false));   // not general
         // need to recreate views even though logon != general - otherwise all other connections must be dropped and recreated
         txId = m_main.sendToServer("USE," + name);
         // Each command after logon is awaited through its own transaction id before the next one
         // is sent, so the server handles them strictly in order.
         m_main.gobbleResult(txId);
         txId = m_main.sendToServer("UPDATE,VIEWS");
         m_main.gobbleResult(txId);
         // The demo script is a flat array. Plain entries are sent to the server, and the
         // CHECKRESULT and NOTETX markers are handled locally and never sent.
         if (m_dbType == DBType.demoDB)
          {
            // "CHECKRESULT" waits for the last result, "NOTETX" remembers the transaction to wait for
            String[] commands = new String[] {
              "UPDATE,REPEATINGGROUPS,1,Fix%20Details",
              "CHECKRESULT",
              "UPDATE,MOTD,1,Welcome%20to%20PhDT%20Demo%20Database",
              "CHECKRESULT",
              // field configuration
              // Description
              "CREATE,FIELD,Description,As%20much%20info%20as%20possible,3,false,false,false,false,false,false,false,false,false,-1,,2,false",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // assigned to
              "CREATE,FIELD,Assigned,Assigned%20To,6,false,false,false,false,false,false,false,false,false,-1,,2,false",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // verified
              "CREATE,FIELD,Verified,Verified%20by%20developer,7,false,false,false,false,false,false,false,false,false,-1,,2,false",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // fix description
              "CREATE,FIELD,Fix%20description,Description%20of%20fix,3,false,true,false,false,false,false,false,false,false,1,,2,false",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // fix date
              "CREATE,FIELD,Fix%20date,Date%20fixed,5,false,true,false,false,false,false,false,false,false,1,now,2,false",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // fix type
              "CREATE,FIELD,Fix%20Type,Type%20of%20fix%20applied,4,false,true,false,false,false,false,false,false,false,1,,2,false",
              "CHECKRESULT",
              "UPDATE,ALLFIELDLIST,14,-1,Code%20change,0,null,null,0,-1,Documentation%20change,1,null,null,0",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // fixed by
              "CREATE,FIELD,Fixed%20By,Person%20whomade%20the%20fix,6,false,true,false,true,false,false,false,false,false,1,currentuser,2,false",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // files
              "CREATE,FIELD,Files,List%20of%20files%20associated%20with%20this%20defect,2,false,true,true,false,false,false,false,false,true,0,,2,false",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // Status
              "UPDATE,FIELD,5,Status,Status,4,true,false,false,false,false,false,false,true,false,-1,Open,true",
              "CHECKRESULT",
              "UPDATE,ALLFIELDLIST,5,1,Open,0,null,null,0,2,Fixed,1,null,null,0,-1,Closed,2,null,cccccc,0",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // Comment field list entry
              "UPDATE,FIELDLIST,3,Comment,1,0,null,null",
              "CHECKRESULT",
              // field types for view 2
              "UPDATE,FIELDTYPE,2,1,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,2,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,3,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,4,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,5,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,6,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,7,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,8,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,9,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,10,false",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,12,false",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,13,false",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,14,false",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,15,false",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,2,16,false",
              "CHECKRESULT",
              // layout of view 2
              "UPDATE,GROUPFIELD,1,2,1,1,0,0,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,2,2,2,0,1,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,2,3,2,0,2,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,2,4,1,0,3,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,2,5,2,0,4,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,2,6,1,0,5,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,2,7,1,0,6,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,2,9,2,0,0,1",
              "CHECKRESULT",
              // set the page count - view 2
              "UPDATE,PAGECOUNT,2,1,2,2,1,1,1,"
              + "Comment,Description,Tab 2,Tab 3,-1,-1,-1",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // set up the browse fields - too hard to do it in a loop
              // views ================
              // view 1
              "UPDATE,FIELDTYPE,1,1,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,2,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,3,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,4,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,5,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,6,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,7,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,8,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,9,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,10,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,11,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,12,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,13,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,14,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,15,true",
              "CHECKRESULT",
              "UPDATE,FIELDTYPE,1,16,true",
              "CHECKRESULT",
              // layout of view 1
              "UPDATE,GROUPFIELD,1,1,1,1,0,1,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,2,2,0,2,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,3,2,0,3,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,4,1,0,4,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,5,2,0,5,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,6,1,0,6,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,7,1,0,7,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,9,2,0,0,1",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,10,2,1,1,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,11,2,1,2,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,12,2,0,12,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,13,2,0,13,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,14,2,0,14,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,15,2,0,15,0",
              "CHECKRESULT",
              "UPDATE,GROUPFIELD,1,1,16,2,0,1,1",
              "CHECKRESULT",
              // set the page count - view 1
              "UPDATE,PAGECOUNT,1,1,3,1,0,0,0,General,Description,Fixes,Tab4,2,0,0",
              "CHECKRESULT",
              "UPDATE,VIEWS",
              "CHECKRESULT",
              // groups =========
              "CREATE,GROUP,-1,Testers,Test%20engineers,false,false",
              "NOTETX",
              "FIELD,1,1,1,0,0,0",
              "FIELD,1,2,2,0,1,0",
              "FIELD,1,3,2,0,2,0",
              "FIELD,1,4,1,0,3,0",
              "FIELD,1,5,2,0,4,0",
              "FIELD,1,6,1,0,5,0",
              "FIELD,1,7,1,0,6,0",
              "FIELD,1,8,1,0,7,0",
              "FIELD,1,9,2,0,8,0",
              "FIELD,1,10,1,0,9,0",
              "FIELD,1,11,2,0,10,0",
              "FIELD,1,12,1,0,11,0",
              "FIELD,1,13,1,0,12,0",
              "FIELD,1,14,1,0,13,0",
              "FIELD,1,15,1,0,14,0",
              "FIELD,1,16,2,0,15,0",
              "FIELD,2,1,1,0,16,0",
              "FIELD,2,2,2,0,17,0",
              "FIELD,2,3,2,0,18,0",
              "FIELD,2,4,1,0,19,0",
              "FIELD,2,5,2,0,20,0",
              "FIELD,2,6,1,0,21,0",
              "FIELD,2,7,1,0,22,0",
              "FIELD,2,8,1,0,23,0",
              "FIELD,2,9,2,0,24,0",
              "FIELD,2,10,1,0,25,0",
              "FIELD,2,11,2,0,26,0",
              "FIELD,2,12,1,0,27,0",
              "FIELD,2,13,1,0,28,0",
              "FIELD,2,14,1,0,29,0",
              "FIELD,2,15,1,0,30,0",
              "FIELD,2,16,2,0,31,0",
              "TYPE,1,1",
              "TYPE,2,1",
              "END",
              "CHECKRESULT",
              // users ========
              "CREATE,USER,-1,Alex,Alex,1,,true",
              "CHECKRESULT",
              "CREATE,USER,-1,Robin,Robin,1,,true",
              "CHECKRESULT",
              "CREATE,USER,-1,Tester,A%20tester,2,,true",
              "CHECKRESULT"
            };
            // -1 means no transaction is saved; only NOTETX sets a value here.
            long savedTx = -1;
            // Worked trace of the group block: CREATE,GROUP returns t1 and NOTETX saves t1. Each
            // FIELD, TYPE and END line overwrites txId, but the following CHECKRESULT restores t1,
            // clears savedTx and waits on t1. The result is therefore read for the transaction
            // that opened the group, not for its last line.
            for (int i = 0; i < commands.length; i++)
             {
               // wait for results
               if (commands[i].equals("CHECKRESULT"))
                {
                  // Only a positive saved id replaces txId. Without a saved id, CHECKRESULT waits
                  // on the command sent just before it.
                  if (savedTx > 0)
                   {
                     txId = savedTx;
                     savedTx = -1;
                   }
                  // Every other CHECKRESULT waits on the preceding command, so each step finishes
                  // before the next is sent.
                  m_main.gobbleResult(txId);
                }
               else if (commands[i].equals("NOTETX"))
                 savedTx = txId;
               else
                 txId = m_main.sendToServer(commands[i]);
             }

          }

         /**
          * ***** testing db
          */
         if (m_dbType == DBType.testDB)
          {
            // special configuration (one-off)
            txId = m_main.sendToServer("UPDATE,REPEATINGGROUPS,1,Fix%20Fields");
            m_main.gobbleResult(txId);

            // Inside this block m_dbType is testDB, so the first message is the one sent.
            if (m_dbType == DBType.testDB)
              txId = m_main.sendToServer("UPDATE,MOTD,1,Welcome%20to%20the%20test%20PhDT%20database");
            else
              txId = m_main.sendToServer("UPDATE,MOTD,1,Welcome%20to%20the%20PhDT%20Demo%20Database");
            m_main.gobbleResult(txId);

            // Fields are created in slot order, and each createAField call reads its own reply
            // completely before the next field is sent.
            for (int i = 0; i < fieldsArray.length; i++)
             {
               if (fieldsArray[i] != null)
                {
                  // Each member is passed in the order of createAField's parameters, including the
                  // list suffix, which is null for most entries.
                  createAField(fieldsArray[i].name, fieldsArray[i].description, fieldsArray[i].type, fieldsArray[i].required, fieldsArray[i].repeats, fieldsArray[i].repeatsAsList, fieldsArray[i].canMail, fieldsArray[i].canBrowse, fieldsArray[i].multiSelect, fieldsArray[i].hideName, fieldsArray[i].editable, fieldsArray[i].isFileName, fieldsArray[i].groupId, fieldsArray[i].defVal, fieldsArray[i].defaultAccess, fieldsArray[i].list);
                }
             }
            // set the page count - view 1
            txId = m_main.sendToServer("UPDATE,PAGECOUNT,1,1,3,1,0,0,0,General,Description,Fixes,Tab4,2,0,0");
            // Both page-count commands are sent after all fields exist and are awaited one at a
            // time.
            m_main.gobbleResult(txId);
            // set the page count - view 2
            txId = m_main.sendToServer("UPDATE,PAGECOUNT,2,1,2,1,0,1,1,Comment,Description,Tab 2,Tab 3,2,0,0");
            m_main.gobbleResult(txId);
            // set up the browse fields
            // view 1
            for (int f = 1; f <= 16; f++)
             {
               String tf = "true";
               if (f == 17)
                 tf = "false";
               // The command takes the form UPDATE,FIELDTYPE,view,field,flag; for example f = 3
               // sends UPDATE,FIELDTYPE,1,3,true.
               txId = m_main.sendToServer("UPDATE,FIELDTYPE,1," + f + "," + tf);
               m_main.gobbleResult(txId);
             }
            // view 2 - first nine
            for (int f = 1; f <= 16; f++)
             {
               String tf = "true";
               // Fields 1 to 9 get true and 10 to 16 get false; for example f = 9 sends true and f
               // = 10 sends false.
               if (f > 9)
                 tf = "false";
               txId = m_main.sendToServer("UPDATE,FIELDTYPE,2," + f + "," + tf);
               m_main.gobbleResult(txId);
             }
            // set the default layout of views 1 and 2
            String[] layout = {
              "UPDATE,GROUPFIELD,1,1,1,1,0,0,0",
              "UPDATE,GROUPFIELD,1,1,2,2,0,1,0",
              "UPDATE,GROUPFIELD,1,1,3,2,0,2,0",
              "UPDATE,GROUPFIELD,1,1,4,1,0,3,0",
              "UPDATE,GROUPFIELD,1,1,5,2,0,4,0",
              "UPDATE,GROUPFIELD,1,1,6,1,0,5,0",
              "UPDATE,GROUPFIELD,1,1,7,1,0,6,0",
              "UPDATE,GROUPFIELD,1,1,8,1,0,7,0",
              "UPDATE,GROUPFIELD,1,1,9,2,0,8,0",
              "UPDATE,GROUPFIELD,1,1,10,1,0,9,0",
              "UPDATE,GROUPFIELD,1,1,11,2,0,10,0",
              "UPDATE,GROUPFIELD,1,1,12,1,0,11,0",
              "UPDATE,GROUPFIELD,1,1,13,1,0,12,0",
              "UPDATE,GROUPFIELD,1,1,14,1,0,13,0",
              "UPDATE,GROUPFIELD,1,1,15,1,0,14,0",
              "UPDATE,GROUPFIELD,1,1,16,2,0,15,0",
              "UPDATE,GROUPFIELD,1,2,1,1,0,16,0",
              "UPDATE,GROUPFIELD,1,2,2,2,0,17,0",
              "UPDATE,GROUPFIELD,1,2,3,2,0,18,0",
              "UPDATE,GROUPFIELD,1,2,4,1,0,19,0",
              "UPDATE,GROUPFIELD,1,2,5,2,0,20,0",
              "UPDATE,GROUPFIELD,1,2,6,1,0,21,0",
              "UPDATE,GROUPFIELD,1,2,7,1,0,22,0",
              "UPDATE,GROUPFIELD,1,2,8,1,0,23,0",
              "UPDATE,GROUPFIELD,1,2,9,2,0,24,0",
              "UPDATE,GROUPFIELD,1,2,10,1,0,25,0",
              "UPDATE,GROUPFIELD,1,2,11,2,0,26,0",
              "UPDATE,GROUPFIELD,1,2,12,1,0,27,0",
              "UPDATE,GROUPFIELD,1,2,13,1,0,28,0",
              "UPDATE,GROUPFIELD,1,2,14,1,0,29,0",
              "UPDATE,GROUPFIELD,1,2,15,1,0,30,0",
              "UPDATE,GROUPFIELD,1,2,16,2,0,31,0",};
            // The layout lines are sent one at a time, and each is awaited before the next.
            for (String s : layout)
             {
               txId = m_main.sendToServer(s);
               m_main.gobbleResult(txId);
             }
            // Comment field list entry
            String[] commentDefect = {
              "UPDATE,FIELDLIST,2,Comment,1,0,null,null"};
            // This list holds one entry but is handled like the other command lists, with send and
            // wait per line.
            for (String s : commentDefect)
             {
               txId = m_main.sendToServer(s);
               m_main.gobbleResult(txId);
             }
            // The group is defined by the lines between CREATE,GROUP and END, and they must be
            // sent in this order without other commands in between.
            String[] groupStrs = {
              "CREATE,GROUP,-1,Testers,Group%20for%20testers,false,false",
              "FIELD,1,1,1,0,0,0",
              "FIELD,1,2,2,0,1,0",
              "FIELD,1,3,2,0,2,0",
              "FIELD,1,4,1,0,3,0",
              "FIELD,1,5,2,0,4,0",
              "FIELD,1,6,1,0,5,0",
              "FIELD,1,7,1,0,6,0",
              "FIELD,1,8,1,0,7,0",
              "FIELD,1,9,2,0,8,0",
              "FIELD,1,10,1,0,9,0",
              "FIELD,1,11,2,0,10,0",
              "FIELD,1,12,1,0,11,0",
              "FIELD,1,13,1,0,12,0",
              "FIELD,1,14,1,0,13,0",
              "FIELD,1,15,1,0,14,0",
              "FIELD,1,16,2,0,15,0",
              "FIELD,2,1,1,0,16,0",
              "FIELD,2,2,2,0,17,0",
              "FIELD,2,3,2,0,18,0",
              "FIELD,2,4,1,0,19,0",
              "FIELD,2,5,2,0,20,0",
              "FIELD,2,6,1,0,21,0",
              "FIELD,2,7,1,0,22,0",
              "FIELD,2,8,1,0,23,0",
              "FIELD,2,9,2,0,24,0",
              "FIELD,2,10,1,0,25,0",
              "FIELD,2,11,2,0,26,0",
              "FIELD,2,12,1,0,27,0",
              "FIELD,2,13,1,0,28,0",
              "FIELD,2,14,1,0,29,0",
              "FIELD,2,15,1,0,30,0",
              "FIELD,2,16,2,0,31,0",
              "TYPE,1,1",
              "TYPE,2,1",
              "END"};
            // the group is one transaction, so only its last result is read
            for (int i = 0; i < groupStrs.length; i++)
             {
               // Unlike the other loops, no result is awaited per line here. txId ends up holding
               // the END line's transaction.
               txId = m_main.sendToServer(groupStrs[i]);
             }
            m_main.gobbleResult(txId);
            // Three users are created, and each is awaited before the next is sent.
            txId = m_main.sendToServer("CREATE,USER,-1,Robin,Robin%20Example,1,robin%40sample.example,true");
            m_main.gobbleResult(txId);
            txId = m_main.sendToServer("CREATE,USER,-1,Alex,Alex,1,alex%40sample.example,true");
            m_main.gobbleResult(txId);
            txId = m_main.sendToServer("CREATE,USER,-1,A%20tester,For%20testers,2,testers%40sample.example,true");
            m_main.gobbleResult(txId);

            // The status field is redefined first and its list of values is set next, each awaited
            // in turn.
            String[] statusValues = {
              "UPDATE,FIELD,5,Status,Status,4,true,false,false,false,false,false,false,true,false,-1,Open",
              "UPDATE,ALLFIELDLIST,5,1,Open,0,null,null,0,2,Fixed,1,null,null,0,-1,Closed,2,null,cccccc,0"};
            for (int i = 0; i < statusValues.length; i++)
             {
               txId = m_main.sendToServer(statusValues[i]);
               m_main.gobbleResult(txId);
             }
            // The filter, two actions and the rule are sent in array order. Spaces and line breaks
            // in their texts are written as %-escapes, like the other commands in this file.
            String[] ruleAndAction = {
              // filter - comments only
              "CREATE,FILTER,Comments only,Just select comments,"
              + "3,false,,,false,3,=,2,",
              // action - send email when anything changed
              "CREATE,ACTION,Notify%20interested,Notify%20interested%20users%20of%20any%20change,"
              + "3,-1,null,null,false,true,false,,false,true,"
              + "email,"
              + "Field:13"
              + ",Defect%20$DEFECT_ID%20changed,Defect%20$DEFECT_ID%20changed,"
              + "field,-1,changed,null",
              // action assigned - tell the assignee
              "CREATE,ACTION,Assigned%20rule,Email%20when%20assigned,"
              + "3,-1,null,null,false,true,false,,false,true,"
              + "email,"
              + "Field:15"
              + ",Defect%20$DEFECT_ID%20has%20been%20assigned%20to%20you,"
              + "Congratulations%20this%20defect%0Ahas%20been%20assigned%20to%20you%0A$DEFECT_Summary,"
              + "field,15,changed,null",
              // assign test
              "CREATE,RULE,Assign%20test,Check%20defects%20are%20assigned%20once%20verified,"
              + "2,false,"
              + "true,"
              + "if,,,false,14,=,true,"
              + "then,,,false,15,<>,_empty_,"
            };

            // Each definition is awaited before the next is sent.
            for (int i = 0; i < ruleAndAction.length; i++)
             {
               txId = m_main.sendToServer(ruleAndAction[i]);
               m_main.gobbleResult(txId);
             }
          }
       }
      catch (Exception ex)
       {
         // Failures here go only to the trace and standard error; no dialog is shown to the user.
         PhTrace.trace(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("create_db_action:") + ex);
         ex.printStackTrace();
       }
    }

   /**
    * Sends one CREATE,FIELD command, reads the new field id from the FIELDID line of the reply
    * and, if a list suffix is given, sends ALLFIELDLIST for that id. Any exception is caught here,
    * so the caller carries on with the next field.
    */
   private void createAField(String name, String description, int type, boolean required, boolean repeats, boolean repeatsAsList, boolean canMail, boolean canBrowse, boolean multiSelect, boolean hideName, boolean editable, boolean isFileName, int groupId, String defVal, int defaultAccess, String list)
    {
      try
       {
         // Only the name and description go through prepareForTransmission. The other values are
         // concatenated as they are, with booleans as true or false and defVal as given.
         long txId = m_main.sendToServer("CREATE,FIELD," + PhDTUtil.prepareForTransmission(name) + ',' + PhDTUtil.prepareForTransmission(description) + ',' + type + ',' + required + ',' + repeats + ',' + repeatsAsList + ',' + canMail + ',' + canBrowse + ',' + multiSelect + ',' + hideName + ',' + editable + ',' + isFileName + ',' + groupId + ',' + defVal + ',' + defaultAccess);
         String in = m_main.readFromServer(txId);
         // Stays -1 when the reply has no FIELDID line or its value does not parse.
         int fieldId = -1;
         // The START line itself then enters the END loop, where it matches neither FIELDID nor
         // END and is simply replaced by the next line.
         while (!in.startsWith("START"))
           in = m_main.readFromServer(txId);
         while (!in.startsWith("END"))
          {
            if (in.startsWith("FIELDID"))
             {
               // A reply line of the form FIELDID,n gives n as the id; the first token is skipped.
               Scanner fieldScanner = new Scanner(in).useDelimiter(",");
               fieldScanner.next();     // ignore the fixed value
               try
                {
                  // A non-numeric value leaves fieldId at -1 instead of failing the whole field.
                  fieldId = Integer.parseInt(fieldScanner.next());
                }
               catch (Exception ex)
                {
                  // leave the field id unset
                }
             }
            in = m_main.readFromServer(txId);
          }
         if (list != null)
          {
            // The list is appended directly after the id; for example id 14 with a list starting
            // ",-1,doc%20change,..." sends UPDATE,ALLFIELDLIST,14,-1,doc%20change,....
            txId = m_main.sendToServer("UPDATE,ALLFIELDLIST," + fieldId + list);
            m_main.gobbleResult(txId);
          }
       }
      catch (Exception ex)
       {
      }
    }

  }
