/*
 * STAND-IN for the licensing library com.alphase.lic, which cannot be had.
 * It holds only the members PhDTMain calls and always refuses: verifyLicenseFile
 * returns false and LicenseVal says why (-1 file missing, -2 invalid). It makes
 * no key and accepts none.
 */
package com.alphase.lic;

import java.io.File;

public class License
{
    public int LicenseVal = -1;

    public License(long magic)
    {
    }

    public boolean verifyLicenseFile(String fileName)
    {
	LicenseVal = new File(fileName).exists() ? -2 : -1;
	return false;
    }

    public boolean isExpired()
    {
	return true;
    }

    public boolean getOption(int option)
    {
	return false;
    }

    public String getProduct()
    {
	return "";
    }

    public String getCustomer()
    {
	return "";
    }

    public int getVersion()
    {
	return -1;
    }

    public int getSubVersion()
    {
	return -1;
    }

    public String getExpireDate()
    {
	return "";
    }

    public String getDelimitedValue(int index)
    {
	return "";
    }
}
