/*
 * Builds PostgreSQL-specific SQL text and JDBC connection details from the Properties passed to
 * the constructor. The constructor fills a fixed map of named MessageFormat templates, which
 * getDBCommand hands out for callers to fill in. The URL and the credentials are read from the
 * INI_DB_* properties on every call. The remaining methods return fixed SQL or calls to
 * server-side functions such as getlastupdatedate, which must already exist in the database.
 */
package com.vallator.phdtutil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

/**
 * Encapsulation of PostgreSQL specific commands and syntax to complete
 * specific database activities. Connection settings are taken from the
 * supplied properties.<br>
 *
 * Note: relies on the database functions used here already existing.
 */



public class PhDTPostgreSQL implements PhDTDatabaseAccess {

    /**
     * Filled once by the constructor; its keys are the names that getDBCommand accepts.
     */
    HashMap<String,MessageFormat> m_pgsqlDBCommands;
    /**
     * getURL appends the host, port and slash to this prefix, and databaseName strips that whole
     * result off again.
     */
    static final String s_url = "jdbc:postgresql:";
    Properties m_properties;

    /**
     * Column type names indexed by type number; needsQuotes uses the same numbering, so reordering
     * entries changes which types get quoted.
     */
    static final String[] DBTypeString = {
      "bigserial",
      "int4",       // DEFECTNO
      "varchar(200)", // TITLE
      "varchar(5120)",
      "int2",  // FIELD NUMBER
      "timestamp",
      "int2",
      "boolean",
      "int8",
      "int8"
    };

    public PhDTPostgreSQL(Properties props) {
      initDBCommands();

      m_properties = props;
    }

   public final String[] getDBTypeStrings() { return DBTypeString; }

    private void initDBCommands() {

      m_pgsqlDBCommands = new HashMap<String,MessageFormat>();
      // MessageFormat turns each doubled single quote into one, so the emitted SQL carries the
      // encoding name in single quotes.
      m_pgsqlDBCommands.put("CREATE_DATABASE", new MessageFormat("CREATE DATABASE {0} ENCODING=''UNICODE'';"));
      m_pgsqlDBCommands.put("CREATE_TABLE_PREFIX", new MessageFormat("CREATE TABLE {0} ("));
      m_pgsqlDBCommands.put("CREATE_TABLE_COLUMN", new MessageFormat("{0} {1}"));       // {0} is column name, {1} is type
      // This pattern reads only argument index 2, so callers pass the text as the third element;
      // MessageFormat prints an absent argument as the literal {2}.
      m_pgsqlDBCommands.put("CREATE_TABLE_SUFFIX", new MessageFormat("{2}) WITHOUT OIDS;"));
      m_pgsqlDBCommands.put("INSERT_ROW",          new MessageFormat("INSERT INTO {0} ({1}) VALUES ({2});"));   // {0} is table name
      m_pgsqlDBCommands.put("CREATE_FUNCTION",     new MessageFormat("CREATE OR REPLACE FUNCTION {0} ({1}) RETURNS {2} AS ''{3}'' LANGUAGE sql VOLATILE;"));
      m_pgsqlDBCommands.put("SHUTDOWN",            new MessageFormat("CHECKPOINT;"));
      m_pgsqlDBCommands.put("LIST_DATABASES",      new MessageFormat("SELECT datname FROM pg_catalog.pg_database;"));
    }

    public String getDefaultUser() {
        if (m_properties.getProperty("INI_DB_USER") == null) {
            return "Vallator";
        } else {
            return m_properties.getProperty("INI_DB_USER");
        }
    }

    public String getPassword() {
        if (m_properties.getProperty("INI_DB_PASS") == null) {
            return "";
        } else {
            return m_properties.getProperty("INI_DB_PASS");
        }
    }

    /**
     * An unknown name is traced and returns null, so callers must check the result before calling
     * format.
     */
    public MessageFormat getDBCommand(String cmd) {
        MessageFormat mf = m_pgsqlDBCommands.get(cmd);
        if (mf == null) {
            PhTrace.trace("No DB Command for " + cmd);
        }
        return mf;
    }

    public String databaseName(Connection db) {
        if (db == null) return "";
        try {
            String url = db.getMetaData().getURL();
            return url.substring(getURL().length());
        } catch (SQLException sqle) {
            return "";
        }
    }

    /**
     * The host becomes //host, the port is added as :port, and a slash follows only when either is
     * set. With neither set, the bare prefix is returned.
     */
    public String getURL() {
        String url = "";

        if (m_properties.getProperty("INI_DB_HOST") != null) {
            url = "//" + m_properties.getProperty("INI_DB_HOST");
        }

        if (m_properties.getProperty("INI_DB_PORT") != null) {
            url = url + ":" + m_properties.getProperty("INI_DB_PORT");
        }

        if (url.length() > 0) url = url + "/";

        return s_url + url;
    }

    public String getBackupStr() {
        return "sh:cmd /c pg_dump $dbname > $outfile";
    }

    public String getTidyupStr() {
        return "VACUUM;";
    }

    public boolean autoCreate() {
        return false;
    }

    public final String getMetaCatalog() {
        return "pg_catalog";
    }

    public final String getMetaSchema() {
        return "public";
    }

    public final boolean useFunctions() {
        return true;
    }

    /**
     * For example, id d.id with asName upd and standalone true gives SELECT
     * getlastupdatedate(d.id) AS upd.
     */
    public String getLastUpdateDate(String id, String asName, boolean standalone) {

      String s = "";
      
        if (standalone) s = "SELECT ";

        return s + MessageFormat.format("getlastupdatedate({0}) AS {1}", id, asName);
    }
    public String getDefectNumber(String masterId) {
      return MessageFormat.format("getdefectnumber({0})", masterId);
    }
    public String getUserName(String userId) {
      return MessageFormat.format("getusername({0})", userId);
    }
    public String getFieldName(String fieldId) {
      return MessageFormat.format("getfieldname({0})", fieldId);
    }
    
    public String startTransaction() { return null; }

    public String tableName(String name) { return name; }

    // type indexes DBTypeString: the varchar, timestamp and boolean columns are quoted
    public boolean needsQuotes(int type) {
        return type == 2 ||
               type == 3 ||
               type == 5 ||
               type == 7;
    }

    /**
     * PostgreSQL writes positional parameters as $n, so index 2 gives $2.
     */
    public String paramString(int paramIndex) {
        return "$" + paramIndex;
    }

    public String getListDatabasesColumnName() {
        return "datname";
    }

    public boolean noCreateDBInTransaction() { return true; }
}
