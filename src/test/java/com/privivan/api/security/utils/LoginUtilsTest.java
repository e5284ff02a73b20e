/*
 * Tests LoginUtils against the in-memory directory, using the options of the
 * ApsctBaseCertLoginModule entry. It covers user lists filtered by department, a
 * department-and-user lookup, and doLogin with application and certificate fields. It also runs
 * parallel lookups with different identification fields and a lookup by NIF. User lists come back
 * keyed by NIF, each value a map keyed by LoginModuleConstants names.
 */
package com.privivan.api.security.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privivan.api.security.TestDirectory;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class LoginUtilsTest {

	/**
	 * Returns a fresh mutable copy on each call, so options put by one test never reach another.
	 */
	private static Map<String, Object> options() {
		return TestDirectory.options("ApsctBaseCertLoginModule");
	}

	/**
	 * Comparing as sets ignores the HashMap key order.
	 */
	private static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	@Test
	public void getUsersAEFiltersByNoneOneOrSeveralDepartments() throws Exception {
		assertEquals(set("12345678Z", "23456789D", "34567890V"), LoginUtils.getUsersAE(options(), Collections.singletonList("dptSistemasInformacion")).keySet());
		// Several departments give the union of their users; 34567890V appears here and in the
		// line above.
		assertEquals(set("45678901G", "34567890V"), LoginUtils.getUsersAE(options(), Arrays.asList("dptRecursosHumanos", "rolPruebas")).keySet());
		// A null department list returns every user, four in this directory.
		HashMap<String, HashMap<String, Object>> all = LoginUtils.getUsersAE(options(), null);
		assertEquals(set("12345678Z", "23456789D", "34567890V", "45678901G"), all.keySet());
		assertEquals("blopez", all.get("23456789D").get(LoginModuleConstants.PRINCIPAL_USERNAME));
	}

	@Test
	public void getDepartamentUsersWithDepartmentAndUser() throws Exception {
		// Department plus account name narrows the result to blopez, NIF 23456789D.
		HashMap<String, HashMap<String, Object>> users = LoginUtils.getDepartamentUsers("dptSistemasInformacion", "blopez", options());

		assertEquals(set("23456789D"), users.keySet());
		assertEquals("blopez@corp.example", users.get("23456789D").get(LoginModuleConstants.PRINCIPAL_EMAIL));
	}

	@Test
	public void doLoginWithApplicationAndCertificateFields() throws Exception {
		Map<String, Object> options = options();
		options.put(LoginModuleConstants.APPLICATION_FIELD, "aplicaciones");
		options.put(LoginModuleConstants.APPLICATION_NAME, "ALFRESCO");
		options.put(LoginModuleConstants.OPTIONS_CERTIFICATE_FIELD, "userCertificate");

		HashMap<String, Object> result = LoginUtils.doLogin("testuser", "<password>", options);
		// Applications come back as a String array once APPLICATION_FIELD and APPLICATION_NAME are
		// set.
		assertArrayEquals(new String[] { "ALFRESCO" }, (String[]) result.get(LoginModuleConstants.PRINCIPAL_APPLICATIONS));
		// The certificate attribute is expected as raw bytes, compared against the decoded Base64
		// value.
		assertArrayEquals(Base64.getDecoder().decode("MIIBAQID"), (byte[]) result.get(LoginModuleConstants.PRINCIPAL_CERTIFICATE));

		options.put(LoginModuleConstants.APPLICATION_NAME, "OTRA");
		// An application the user does not hold makes doLogin return null rather than throw.
		assertNull(LoginUtils.doLogin("testuser", "<password>", options));
	}

	@Test
	public void concurrentCallsKeepTheirOwnOptions() throws Exception {
		final Map<String, Object> byMail = options();
		// byMail identifies users by the mail attribute instead of the account name.
		byMail.put(LoginModuleConstants.OPTIONS_IDENTIFICATION_FIELD, "mail");
		ExecutorService threads = Executors.newFixedThreadPool(2);
		try {
			// Both lookups run on two threads at once with different options; options shared
			// between calls would make one lookup return the other's NIF.
			Future<String> byAccount = threads.submit(lookUp(options(), "testuser", "12345678Z"));
			// Null means all 50 lookups by mail found the expected NIF.
			assertNull(threads.submit(lookUp(byMail, "blopez@corp.example", "23456789D")).get());
			assertNull(byAccount.get());
		} finally {
			threads.shutdown();
		}
	}

	/** Looks the user up 50 times; the first NIF other than the expected one, or null. */
	private static Callable<String> lookUp(final Map<String, Object> options, final String user, final String nif) {
		return () -> {
			// Fifty repetitions make it likely the two threads' calls overlap.
			for (int i = 0; i < 50; i++) {
				// A missing result gives null, and nif.equals(null) is false, so it is reported as
				// a mismatch.
				Object found = LoginUtils.getInformationByDisplayName("ldapreader", "<access-password>", user, options).get(LoginModuleConstants.PRINCIPAL_NAME);
				if (!nif.equals(found)) {
					return user + ": " + found;
				}
			}
			return null;
		};
	}

	@Test
	public void getInformationByNumIdentificationFindsTestuser() throws Exception {
		// Looks testuser up by NIF with the reader account.
		HashMap<String, Object> result = LoginUtils.getInformationByNumIdentification("ldapreader", "<access-password>", "12345678Z", options());

		assertEquals("testuser", result.get(LoginModuleConstants.PRINCIPAL_USERNAME));
		assertEquals("Antonio Perez Gomez", result.get(LoginModuleConstants.PRINCIPAL_NOMBRE));
	}
}
