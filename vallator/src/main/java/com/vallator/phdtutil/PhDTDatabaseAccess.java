package com.vallator.phdtutil;

import java.sql.Connection;
import java.text.MessageFormat;

public interface PhDTDatabaseAccess 
{

    /**
     * Fields declared in an interface are implicitly public, static and final, so every
     * implementation and caller shares this one value, and changing it changes it everywhere.
     */
    final static int SHORT_TEXT_LENGTH = 200;
    /**
     * These are the keys for getDBCommand. Each key's value is its own name.
     */
    final static String CREATE_DATABASE = "CREATE_DATABASE";
	final static String CREATE_TABLE_PREFIX = "CREATE_TABLE_PREFIX";
	final static String CREATE_TABLE_COLUMN = "CREATE_TABLE_COLUMN";
	final static String CREATE_TABLE_SUFFIX = "CREATE_TABLE_SUFFIX";
	final static String CREATE_FUNCTION = "CREATE_FUNCTION";
	final static String INSERT_ROW = "INSERT_ROW";
	final static String SHUTDOWN = "SHUTDOWN";
	final static String LIST_DATABASES = "LIST_DATABASES";

	/**
	 * Returns a MessageFormat, so the caller fills the command's placeholders with format().
	 * MessageFormat treats a single quote as an escape, so any SQL string literal inside a command
	 * pattern must double its quotes or it is dropped.
	 */
	public MessageFormat getDBCommand( String key );

    /**
     * Within our convention, the name of our database is taken from the connection...
     * @param db The database connection
     * @return a string with our database name
     */
	public String databaseName( Connection db );

	/**
	 * 
	 * @return The unencoded default user.
	 */
	public String getDefaultUser();

	/**
	 * 
	 * @return the password for the user - un-encoded.
	 */
	public String getPassword();

	/**
	 *
	 * @return The url of for the database - everything up to and not including the database name.
	 */
	public String getURL();
	
	/**
	 * 
	 * @return The string used on the command line for backing up.
	 */
	public String getBackupStr();

	/**
	 * 
	 * @return The string used as a tidyup after backup
	 */
	public String getTidyupStr();
    

    /**
     * 
     * @return The list describing the generic database data types
     */
    public String[] getDBTypeStrings();

    /**
     * 
     * @return true if we automatically create the database if none exists
     */
    
    public boolean autoCreate();
    
    /**
     *
     * @return The Catalogue string for any metadata comparisons
     */
    
    public String getMetaCatalog();
    
    /**
     * 
     * @return The schema string for any metadata comparisons.
     */
    public String getMetaSchema();

    /**
     *
     * @return true if we're to use functions - will depend on whether the database is local or foreign 
     */
    public boolean useFunctions();
    
    /*
     * =======================================================
     * Methods to replace specific functions
     */
    
    public String getLastUpdateDate( String historyId, String colName, boolean needsSelect );
    
    public String getDefectNumber( String masterId );
    
    public String getUserName( String userid );
    
    public String getFieldName( String fieldId );
    
    public String startTransaction();
    
    /*
     * HSQLDB wants uppercase table names - incoming is always lower case
     */
    public String tableName( String tableName );
    
    /*
     * Returns true for a command that needs string quotes round it ...
     */
    public boolean needsQuotes( int type );
    
    public String paramString( int index );
    
    public String getListDatabasesColumnName();
    
    public boolean noCreateDBInTransaction();
}
