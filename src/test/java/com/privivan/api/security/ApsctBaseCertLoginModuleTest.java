/*
 * Tests the certificate login module through the ApsctBaseCertLoginModule entry against the
 * in-memory directory. Certificates are generated on the fly with a chosen issuer, subject and
 * validity window, and passed as the object-callback credential. The tests expect the NIF to be
 * taken from the subject in a way that depends on the issuer. They expect expired, not-yet-valid,
 * unknown and issuer-less certificates, and non-certificate credentials, to be refused with
 * specific messages. A chain logs in with its first element, and useFirstPass stacking works
 * without any callback handler.
 */
package com.privivan.api.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.Test;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.util.ssl.cert.SignatureAlgorithmIdentifier;

public class ApsctBaseCertLoginModuleTest {

	private static final String ENTRY = "ApsctBaseCertLoginModule";
	private static final String DNIE = "CN=AC DNIE 001,OU=DNIE,O=DIRECCION GENERAL DE LA POLICIA,C=ES";
	private static final String TESTUSER = "serialNumber=IDCES-12345678Z,CN=PEREZ GOMEZ ANTONIO,C=ES";
	/**
	 * Milliseconds in one day; every validity window is NOW plus or minus a multiple of it.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Fixed once when the class loads, so all certificates and the module's validity checks in a
	 * run use the same reference instant.
	 */
	private static final long NOW = System.currentTimeMillis();
	/**
	 * Created lazily by cert() and reused, so only one RSA key pair is generated per run.
	 */
	private static KeyPair keys;

	/** A certificate from issuer to subject; the key pair is shared, the module checks no signature. */
	private static X509Certificate cert(String issuer, String subject, long notBefore, long notAfter) throws Exception {
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		}
		// A self-signed certificate for the issuer DN, valid one day either side of NOW, acts as
		// the signing CA; its window is independent of the one passed in.
		com.unboundid.util.ssl.cert.X509Certificate ca = com.unboundid.util.ssl.cert.X509Certificate.generateSelfSignedCertificate(SignatureAlgorithmIdentifier.SHA_256_WITH_RSA, keys, new DN(issuer), NOW - DAY, NOW + DAY);
		// The issued certificate carries the CA's own public key; only the subject DN and the
		// window differ between certificates.
		byte[] der = com.unboundid.util.ssl.cert.X509Certificate.generateIssuerSignedCertificate(SignatureAlgorithmIdentifier.SHA_256_WITH_RSA, ca, keys.getPrivate(),
				ca.getPublicKeyAlgorithmOID(), ca.getPublicKeyAlgorithmParameters(), ca.getEncodedPublicKey(), ca.getDecodedPublicKey(),
				new DN(subject), notBefore, notAfter).getX509CertificateBytes();
		// Converts the DER bytes into a JDK X509Certificate, the type handed to the module as the
		// credential.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private static UserPrincipal login(Object credential) throws LoginException {
		// answering hands the credential object to an ObjectCallback; a PasswordCallback would
		// cast it to String.
		Subject subject = TestDirectory.login(ENTRY, TestDirectory.options(ENTRY), TestDirectory.answering("testuser", credential));
		// Null when the Subject has no CallerPrincipal group, in which case a following getName()
		// throws NullPointerException.
		return TestDirectory.caller(subject);
	}

	@Test
	public void dnieCertificateLogsTestuserIn() throws Exception {
		// The subject's serialNumber IDCES-12345678Z must resolve to testuser's directory entry.
		TestDirectory.assertTestuser(TestDirectory.login(ENTRY, TestDirectory.options(ENTRY), TestDirectory.answering("testuser", cert(DNIE, TESTUSER, NOW - DAY, NOW + DAY))));
	}

	@Test
	public void eachIssuerRuleReachesTheNif() throws Exception {
		// Each row holds an issuer DN, a subject DN and the NIF expected from them. For example,
		// the FNMT Clase 2 subject carries the NIF after "NIF " inside its CN, and the unknown
		// issuer is expected to use the CN value 12345678Z directly.
		String[][] certs = {
				{ "CN=AC Camerfirma,O=AC Camerfirma SA,C=ES", "serialNumber=23456789D,CN=LOPEZ RUIZ BEATRIZ,C=ES", "23456789D" },
				{ "OU=FNMT Clase 2 CA,O=FNMT,C=ES", "CN=NOMBRE PRUEBA SANZ CARLOS NIF 34567890V,OU=500070015,C=ES", "34567890V" },
				{ "CN=AC FNMT Usuarios,OU=CERES,O=FNMT-RCM,C=ES", "serialNumber=IDCES-45678901G,CN=MARTIN VEGA DIANA,C=ES", "45678901G" },
				{ "CN=Otra AC,O=Otra Entidad,C=ES", "CN=12345678Z,O=Otra Entidad,C=ES", "12345678Z" } };
		for (String[] cert : certs) {
			// The issuer DN is the assertion message, so a failing row names its issuer.
			assertEquals(cert[0], cert[2], login(cert(cert[0], cert[1], NOW - DAY, NOW + DAY)).getName());
		}
	}

	@Test
	public void refusesBadCertificates() throws Exception {
		// This window ended a day ago (expired); the next one starts tomorrow (not yet valid).
		assertRefused(cert(DNIE, TESTUSER, NOW - 3 * DAY, NOW - DAY), LoginException.class, "Certificado caducado");
		assertRefused(cert(DNIE, TESTUSER, NOW + DAY, NOW + 3 * DAY), LoginException.class, "Certificado no valido");
		// NIF 99999999R has no directory entry, so the refusal must be the more specific
		// FailedLoginException.
		assertRefused(cert(DNIE, "serialNumber=IDCES-99999999R,CN=NADIE,C=ES", NOW - DAY, NOW + DAY), FailedLoginException.class, "Supplied Credential did not match");
		// The issuer DN has neither OU nor O.
		assertRefused(cert("CN=AC Sin Organizacion,C=ES", TESTUSER, NOW - DAY, NOW + DAY), LoginException.class, "does not contains OU or O");
		// A String credential is not a certificate.
		assertRefused("no soy un certificado", LoginException.class, "Don't know how to obtain X509Certificate from: class java.lang.String");
	}

	/**
	 * Passes only if the exception is of the given subtype and its message contains the text; an
	 * exception that is not a LoginException escapes and errors the test.
	 */
	private static void assertRefused(Object credential, Class<? extends LoginException> type, String message) {
		try {
			login(credential);
			fail("Login aceptado: " + message);
		} catch (LoginException e) {
			// e.toString() as the message shows both the type and the text when the check fails.
			assertTrue(e.toString(), type.isInstance(e) && e.getMessage().contains(message));
		}
	}

	@Test
	public void chainLogsInWithItsFirstCertificate() throws Exception {
		// The second, self-issued DNIe certificate must be ignored; the NIF 12345678Z comes from
		// element 0.
		X509Certificate[] chain = { cert(DNIE, TESTUSER, NOW - DAY, NOW + DAY), cert(DNIE, DNIE, NOW - DAY, NOW + DAY) };

		assertEquals("12345678Z", login(chain).getName());
	}

	@Test
	public void useFirstPassTakesTheSharedNameAndCertificate() throws Exception {
		Map<String, Object> options = TestDirectory.options(ENTRY);
		// With useFirstPass the module reads the name and credential from sharedState instead of
		// asking for them.
		options.put("password-stacking", "useFirstPass");
		Map<String, Object> sharedState = new HashMap<String, Object>();
		sharedState.put("javax.security.auth.login.name", "testuser");
		// The password key carries a certificate object, not a char array.
		sharedState.put("javax.security.auth.login.password", cert(DNIE, TESTUSER, NOW - DAY, NOW + DAY));
		ApsctBaseCertLoginModule module = new ApsctBaseCertLoginModule();
		// No callback handler: asking it would fail the login
		module.initialize(new Subject(), null, sharedState, options);

		assertTrue(module.login());
	}
}
