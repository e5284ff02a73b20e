/*
 * Tests the password login module through the ApsctSecurityModule entry. Testuser's login must
 * yield the directory values, two roles and exactly one Roles group. Wrong, empty, unknown and
 * wildcard logins must each throw LoginException.
 */
package com.privivan.api.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.acl.Group;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.Test;

public class ApsctSecurityModuleTest {

	private static final String ENTRY = "ApsctSecurityModule";

	@Test
	public void testuserLogsInWithTheDirectorysValues() throws Exception {
		Subject subject = TestDirectory.login(ENTRY, TestDirectory.options(ENTRY), TestDirectory.answering("testuser", "<password>"));

		// The Subject's UserPrincipals and the caller principal must each carry both roles, in
		// this order.
		for (UserPrincipal user : TestDirectory.assertTestuser(subject)) {
			assertArrayEquals(new String[] { "dptSistemasInformacion", "rolDesarrollo" }, user.getRoles());
		}
		int roles = 0;
		for (Group group : subject.getPrincipals(Group.class)) {
			roles += group.getName().equals("Roles") ? 1 : 0;
		}
		// A duplicated Roles group would fail this count.
		assertEquals(1, roles);
	}

	@Test
	public void refusesWrongEmptyUnknownAndWildcardLogins() {
		// "test*" must not match testuser as a search wildcard would.
		String[][] logins = { { "testuser", "wrong" }, { "testuser", "" }, { "nobody", "<password>" }, { "test*", "<password>" } };
		for (String[] login : logins) {
			try {
				TestDirectory.login(ENTRY, TestDirectory.options(ENTRY), TestDirectory.answering(login[0], login[1]));
				fail("Login aceptado para " + login[0] + "/" + login[1]);
			} catch (LoginException expected) {
			}
		}
	}
}
