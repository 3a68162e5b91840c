package com.vallator.phdtserver;

/**
 * The server on PostgreSQL, which .ci/run starts on this machine with the user phdt.
 */
public class PostgreSQLTest extends BackEndCase
{
    /**
     * Unlike the generic case, no URL or driver class is given.
     */
    String[] settings()
    {
	return new String[] {"INI_DB_TYPE=Postgresql", "INI_DB_HOST=127.0.0.1", "INI_DB_PORT=5432", "INI_DB_USER=phdt", "INI_DB_PASS=phdt"};
    }
}
