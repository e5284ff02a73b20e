/*
 * Exercises the LoginTest driver against the in-memory directory. main is pointed at the directory
 * through the static LDAP_URL, and its console output is captured. The output is checked for
 * roles, ALF groups with their members, the absence of some groups, and the trailing department
 * user list. getUserAllGroups is checked on nested groups that form a cycle.
 */
package com.privivan.api.security.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privivan.api.security.TestDirectory;
import com.privivan.api.security.utils.LoginModuleConstants;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LoginTestDriverTest {

	@Test
	public void mainPrintsRolesAlfGroupMembersAndDepartment() throws Exception {
		// LDAP_URL is static, so it stays pointed at the test directory for the rest of the JVM.
		LoginTest.LDAP_URL = TestDirectory.URL;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush with UTF-8, the same charset used to decode the captured bytes.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			LoginTest.main(new String[0]);
		} finally {
			// Restored in finally, so later output reaches the console even if main throws.
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");

		assertTrue(text, text.contains("Rol: dptSistemasInformacion\nRol: rolDesarrollo\n"));
		assertTrue(text, text.contains("Grupo: ALF_Arte (CN=ALF_Arte,OU=Grupos_Alfresco,DC=CORP,DC=EXAMPLE)\n"
				+ "\t* Member: CN=Antonio Perez Gomez,CN=users,DC=CORP,DC=EXAMPLE\n"
				+ "\t* Member: CN=Diana Martin Vega,CN=users,DC=CORP,DC=EXAMPLE\n"
				+ "\t* Member: CN=ALF_Informatica,OU=Grupos_Alfresco,DC=CORP,DC=EXAMPLE\n"
				+ "Grupo: ALF_Informatica"));
		// Neither ALF_SINCRO nor VPN_Usuarios may appear anywhere in the output.
		assertFalse(text, text.contains("Grupo: ALF_SINCRO") || text.contains("VPN_Usuarios"));
		// The output must end with the department header line and exactly these two users, in this
		// order.
		assertTrue(text, text.endsWith("(dptSistemasInformacion) --\n"
				+ "Antonio Perez Gomez (testuser@corp.example)\n"
				+ "Beatriz Lopez Ruiz (blopez@corp.example)\n"));
	}

	@Test
	public void getUserAllGroupsFollowsListedNestedGroupsAndStopsOnCycle() throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		// Each option value is cast to String; a non-String value would throw ClassCastException.
		for (Map.Entry<String, Object> option : TestDirectory.options("ApsctSecurityModule").entrySet()) {
			options.put(option.getKey(), (String) option.getValue());
		}
		options.put(LoginModuleConstants.OPTIONS_BASE_ALG_GROUPS, "ou=Grupos_Alfresco,dc=CORP,dc=EXAMPLE");
		options.put(LoginModuleConstants.OPTIONS_MEMBER_OF_FIELD, "memberOf");
		options.put(LoginModuleConstants.OPTIONS_DISTINGUISHED_NAME_FIELD, "distinguishedName");

		// ALF_Arte is inside ALF_Todos, ALF_Todos inside ALF_Informatica, ALF_Informatica inside ALF_Arte
		assertEquals(Arrays.asList("ALF_Arte", "ALF_Todos", "ALF_Informatica"),
				LoginTest.getUserAllGroups(options, Arrays.asList("ALF_Arte", "ALF_Informatica", "ALF_Todos"), "testuser"));
		// Without ALF_Arte in the list, only ALF_Informatica is expected back.
		assertEquals(Arrays.asList("ALF_Informatica"), LoginTest.getUserAllGroups(options, Arrays.asList("ALF_Informatica", "ALF_Todos"), "testuser"));
		// An empty user name is expected to give null, not an empty list.
		assertNull(LoginTest.getUserAllGroups(options, Arrays.asList("ALF_Arte"), ""));
	}
}
