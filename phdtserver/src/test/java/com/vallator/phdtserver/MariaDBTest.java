package com.vallator.phdtserver;

/**
 * The server on a generic SQL database: MariaDB, which .ci/run starts on this machine with the user phdt.
 */
public class MariaDBTest extends BackEndCase
{
    /**
     * Each KEY=VALUE goes into PhDTMain.ini; user and password match the phdt account.
     */
    String[] settings()
    {
	return new String[] {"INI_DB_TYPE=Generic", "INI_DB_URL=jdbc:mariadb:/", "INI_DB_HOST=127.0.0.1", "INI_DB_PORT=3306",
			     "INI_DB_USER=phdt", "INI_DB_PASS=phdt", "INI_DB_DRIVER_CLASS=org.mariadb.jdbc.Driver"};
    }
}
