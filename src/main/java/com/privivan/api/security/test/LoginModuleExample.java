/*
 * Runs a JAAS login from the command line. A callback handler answers with the second and third
 * arguments, and LoginContext runs the modules of the entry named by the first argument. On
 * success, every principal of the resulting Subject is printed, then the context is logged out; a
 * refused login only prints the exception message.
 */
package com.privivan.api.security.test;

import com.privivan.api.security.UserPrincipal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jboss.security.auth.callback.ObjectCallback;

/**
 * Plays the application server's part: logs in through a JAAS configuration entry (the
 * java.security.auth.login.config file), prints the Subject's principals and logs out.
 *
 * Uso: LoginModuleExample <entrada JAAS> <usuario o alias> <password o fichero del certificado>
 */
public class LoginModuleExample
{
	public static void main(String[] args) throws Exception
	{
		// With fewer than two arguments this throws ArrayIndexOutOfBoundsException, and without a
		// third the next line does, before any login starts.
		final String name = args[1];
		final String secret = args[2];

		// The password callback gets the third argument, the certificate callback the certificate read from that file
		CallbackHandler handler = new CallbackHandler() {
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback) {
						((NameCallback) callback).setName(name);
					} else if (callback instanceof PasswordCallback) {
						((PasswordCallback) callback).setPassword(secret.toCharArray());
					} else if (callback instanceof ObjectCallback) {
						// The third argument is treated as a file path here, so a certificate
						// module needs a readable X.509 file. A missing file surfaces as the
						// IOException that handle declares.
						InputStream in = new FileInputStream(secret);
						try {
							((ObjectCallback) callback).setCredential(CertificateFactory.getInstance("X.509").generateCertificate(in));
						} catch (CertificateException e) {
							// Wrapping the parse failure lets it leave handle() through its
							// declared IOException.
							throw new IOException(e);
						} finally {
							in.close();
						}
					} else {
						// Any callback other than name, password or object aborts the handler.
						throw new UnsupportedCallbackException(callback);
					}
				}
			}
		};

		LoginContext loginContext = new LoginContext(args[0], handler);
		try {
			loginContext.login();
		} catch (LoginException e) {
			System.out.println("Login rechazado: " + e.getMessage());
			// Returns without logout, since a failed login left nothing to remove from the
			// Subject.
			return;
		}
		for (Principal principal : loginContext.getSubject().getPrincipals()) {
			if (principal instanceof UserPrincipal) {
				UserPrincipal user = (UserPrincipal) principal;
				// Prints every UserPrincipal field; roles go through Arrays.toString, which prints
				// "null" for a principal built without roles.
				System.out.println(new StringBuilder("UserPrincipal: NIF=").append(user.getName())
						.append(", nombre=").append(user.getNombre())
						.append(", apellido=").append(user.getApellido())
						.append(", username=").append(user.getUsername())
						.append(", email=").append(user.getEmail())
						.append(", roles=").append(Arrays.toString(user.getRoles())).toString());
			} else {
				// Other principal types print only their class simple name and toString.
				System.out.println(principal.getClass().getSimpleName() + ": " + principal);
			}
		}
		// Logout asks the modules to remove the principals they added to the Subject.
		loginContext.logout();
	}
}
