package com.vallator.phdtadmin;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class PhDTAdminMainTest
{
    @Test
    public void adminStartsWithMenusAndToolbar() throws Exception
    {
	String dir = Files.createTempDirectory("admin").toString();
	PhDTAdminMain admin = new PhDTAdminMain(new String[] {"-inidir", dir});
	assertTrue(admin.getJMenuBar().getMenuCount() >= 4);
	admin.dispose();
    }
}
