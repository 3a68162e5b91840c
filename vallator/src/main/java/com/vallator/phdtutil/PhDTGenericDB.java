package com.vallator.phdtutil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

/**
 * Contains all the differences between HSQLDB and other "generic" databases 
 * so we can actually run on more than one. Woow :)
 * <br> This revised version will be run by Postgresql, MYSQL and (probably)
 * MS Server. 
 * 
 */

public class PhDTGenericDB implements PhDTDatabaseAccess
{


    HashMap<String,MessageFormat>  m_genericDBCommands;
    /**
     * Filled from INI_DB_URL only on the first getURL call and then shared by every instance, so
     * later properties do not change it.
     */
    static String s_url = null;
    Properties	  m_properties;
    
    /* Table for getting database data types. Keyed by e_DBTypes */
    
    final static String[] DBTypeString = 
    {
        "SERIAL",                     			// TYPE_PRIMARY_KEY
        "int",                          		// TYPE_INT
        "varchar(" + SHORT_TEXT_LENGTH + ")",   // TYPE_SHORT_TEXT
        "varchar(5120)",                    	// TYPE_LONG_TEXT. TODO Must be a better way!
        "int",                          		// TYPE_FOREIGN_KEY
        "timestamp",                     		// TYPE_LAST_UPDATE_DATE
        "int",                          		// TYPE_LAST_UPDATE_USERID
        "boolean",                          	// TYPE_BOOLEAN
        "int",                          		// TYPE_LINENUMBER
        "int"                          			// TYPE_FIELDNUMBER
    };



    /*
     * Initialise : build the description of the database calls
     */
    
    public PhDTGenericDB( Properties props  )
    {
        initDBCommands();
        m_properties = props;
    }

    public final String[] getDBTypeStrings()
    {
        return DBTypeString;
    }
    

    /* 
     * Manage the database commands here for easy access. All the commands are used more
     * than once in the code, but it was getting a bit unwieldy. Construct them here with 
     * the appropriate bits in place....
     * 
     */
    private void initDBCommands()
    {
        m_genericDBCommands = new HashMap<String,MessageFormat>();

        m_genericDBCommands.put( CREATE_DATABASE, 		new MessageFormat( "CREATE DATABASE {0};" ));
        m_genericDBCommands.put( CREATE_TABLE_PREFIX, 	new MessageFormat( "CREATE TABLE {0} (" ));
        m_genericDBCommands.put( CREATE_TABLE_COLUMN, 	new MessageFormat( "{0} {1}" ));
        // MessageFormat picks arguments by index, so callers pass at least three arguments; only
        // the third is placed before the closing bracket.
        m_genericDBCommands.put( CREATE_TABLE_SUFFIX, 	new MessageFormat( "{2}) ENGINE=InnoDB;" ));
       
        // Utility functions: use param numbers so we can do repeated operations
        // Static strings "a1" etc are ok.
        
        m_genericDBCommands.put( CREATE_FUNCTION, 		
        		new MessageFormat( "CREATE FUNCTION {0} (a1 {1}) RETURNS {2} RETURN CONCAT('''', ({3} LIMIT 1));"));
        
        m_genericDBCommands.put( INSERT_ROW, 			new MessageFormat( "INSERT INTO {0} ({1}) VALUES ({2});" ));
        m_genericDBCommands.put( SHUTDOWN, 				new MessageFormat( "SHUTDOWN {0};" ));
        m_genericDBCommands.put( LIST_DATABASES,		new MessageFormat( "SHOW DATABASES;" ));
    }
    
    /**
     * @return The configured database user, or "root" if none is set
     */
    public String getDefaultUser()
    {
    	// Absent INI_DB_USER gives "root"; a value that is present is returned unchanged.
    	if (m_properties.getProperty("INI_DB_USER") == null )
    	{
    		return "root";
    	}
    	else
    	{
    		return m_properties.getProperty("INI_DB_USER");
    	}
    }
    
    /**
     * @return The configured database password, or an empty string if none is set
     */
    public String getPassword()
    {
    	if (m_properties.getProperty("INI_DB_PASS") == null )
    	{
    		return "";
    	}
    	else
    	{
    		return m_properties.getProperty("INI_DB_PASS");
    	}
    }
    
    public MessageFormat getDBCommand( String key )
    {
		MessageFormat mf = m_genericDBCommands.get( key );
		if ( mf == null )
		{
			// The null is still returned after tracing, so callers must check for it.
			PhTrace.trace( "No DB Command for " + key );
		}
		return mf;
    }

    /**
     * Within our convention, the name of our database is taken from the connection...
     * @param db The database connection
     * @return a string with our database name
     */
    public String databaseName( Connection db )
    {
        // A null connection and a failed metadata read both give "".
        if ( db == null ) return "";
        try
        {
            String url = db.getMetaData().getURL();
            return url.substring( getURL().length());
        }
        catch( SQLException sqle )
        {
            return "";
        }
    }
    

    /**
     *
     * @return The url of for the database - everything up to and not including the database name.
     */

    public String getURL()
    {
    	String url = "";  // Host part, e.g. /db.example
    	if ( s_url == null )
    	{
    		s_url = m_properties.getProperty("INI_DB_URL");
    	}
    	if (m_properties.getProperty("INI_DB_HOST") != null )
    	{
    		url = "/" + m_properties.getProperty("INI_DB_HOST");
    	}
    	if (m_properties.getProperty("INI_DB_HOST") != null )
    	{
    		url = "/" + m_properties.getProperty("INI_DB_HOST");
    	}
    	if (m_properties.getProperty("INI_DB_PORT") != null )
    	{
    		url = url + ":" + m_properties.getProperty("INI_DB_PORT");
    	}
    	if (url.length() > 0 )
    	{
    		url = url + "/";
    	}
    	return s_url + url;
    }
    
    public String getBackupStr()
    {
    	if (m_properties.getProperty("INI_DB_BACKUP_CMD") != null )
    	{
    		return m_properties.getProperty("INI_DB_BACKUP_CMD");
    	}
    	else
    	{
    		return "sh:cmd /c pg_dump $dbname > $outfile";
    	}
    }
    
    /**
     * 
     * @return The string used as a tidyup after backup
     */
    public String getTidyupStr()
    {
    	if (m_properties.getProperty("INI_DB_TIDYUP_CMD") != null )
    	{
    		return m_properties.getProperty("INI_DB_TIDYUP_CMD");
    	}
    	else
    	{
    		return "CHECKPOINT;";
    	}
    }
    
    /**
     * 
     * @return true if we automatically create the database if none exists
     */
    
    public boolean autoCreate()
    {
    	if(m_properties.getProperty("INI_DB_AUTO_CREATE") != null)
    	{
    		// Only "true", in any case, enables it; "yes" or "1" give false.
    		return( m_properties.getProperty("INI_DB_AUTO_CREATE").compareToIgnoreCase("true") == 0  );
    	}
    	else
    	{
    		return false;
    	}
    }

    public final String getMetaCatalog()
    {
        return null;
    }
    
    public final String getMetaSchema()
    {
        return null;
    }

    /**
     *
     * @return return true if we are to use functions...
     */

    public final boolean useFunctions()
    {
    	if(m_properties.getProperty("INI_DB_USE_FUNCTIONS") != null)
    	{
    		// Unlike autoCreate, an absent setting means true.
    		return( m_properties.getProperty("INI_DB_USE_FUNCTIONS").compareToIgnoreCase("true") == 0  );
    	}
    	else
    	{
    		return true;
    	}
    }

    /******************************************************************************/
    /********           Here be the functions we're replacing...           ********/
    /******************************************************************************/

    /**
     * Works in Postgres
     * @param id
     * @param asName
     * @param standalone
     * @return
     */
    public String getLastUpdateDate( String id, String asName, boolean standalone )
    {
    	String s = "";
    	// Standalone adds SELECT so the call runs as its own query; otherwise the text is meant
    	// for a select list. For id "42" and asName "upd": "SELECT getlastupdatedate(42) AS upd".
    	if ( standalone )
    	{
    		s = "SELECT ";
    	}
    	return s + MessageFormat.format( "getlastupdatedate({0}) AS {1}",id,asName);
    }

    public String getDefectNumber( String masterId )
    {
    	return MessageFormat.format( "getdefectnumber({0})",masterId);
    }

    /**
     * Works in Postgres
     * @param userId
     * @return
     */
    public String getUserName( String userId )
    {
    	return MessageFormat.format( "getusername({0})", userId );
    }

    /**
     * Works in Postgres
     * @param id
     * @return
     */
    public String getFieldName( String id)
    {
        return MessageFormat.format( "getfieldname({0})", id);
    }

    /**
     * @return A compatible start transaction - all DB types should support this one
     */
    public String startTransaction()
    {
    	if ( m_properties.getProperty("INI_DB_START_TRANSACTION") != null)
    	{
    		return m_properties.getProperty("INI_DB_START_TRANSACTION");
    	}
    	else
    	{
    		return "START TRANSACTION";
    	}

    }

    /**
     * @param t The string naming the table
     * @return A properly-formatted table name
     */
    public String tableName( String t )
    {
    	return t;
    }
    
    /*
     * Short text, long text and last update date need quotes
     */
    public boolean needsQuotes( int type )
    {
    	// These codes are the DBTypeString positions TYPE_SHORT_TEXT, TYPE_LONG_TEXT and
    	// TYPE_LAST_UPDATE_DATE. TYPE_BOOLEAN (7) is not quoted here.
    	return (type == 2) || (type == 3) || type == (5);
    }
    
    /*
     * Postgres uses positional parameters...
     */
    public String paramString( int paramIndex )
    {
    	// Matches the parameter name in CREATE_FUNCTION: paramString(1) is "a1".
    	return "a"+paramIndex;
    }
    
    public String getListDatabasesColumnName()
    {
    	// Column of the LIST_DATABASES result that holds the names.
    	return "Database";
    }
    
    /**
     * Indicate if we need to create the database outside any transaction.
     * No problems for postgres
     */
    public boolean  noCreateDBInTransaction()
    {
    	return false;
    }
}
