/*
 * Authenticates a user from a name and password gathered through the CallbackHandler, passing them
 * with the configured options to LoginUtils.doLogin and turning the returned attribute map into a
 * UserPrincipal added to the Subject. initialize must run before login, because login reads the
 * subject, callback handler, shared state and options it stores. On success the principal name is
 * written to the shared state for later modules in the stack. getRoleSets returns one empty
 * "Roles" group, so roles travel only inside the principal.
 */
package com.privivan.api.security;

import com.privivan.api.security.utils.LoginModuleConstants;
import com.privivan.api.security.utils.LoginUtils;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;
import org.jboss.security.SimpleGroup;
import org.jboss.security.auth.spi.AbstractServerLoginModule;

public class ApsctSecurityModule extends AbstractServerLoginModule  {
	protected static final Logger logger = Logger.getLogger(ApsctSecurityModule.class);

	/**The principal name */
	private String principalName;
	private String principalNombre;
	private String principalApellido;
	private String principalUsername;
	private String principalEmail;
	private String[] principalRoles;
	/**
	 * Private copies assigned in initialize; login reads these fields for the Subject and the
	 * CallbackHandler.
	 */
	private Subject subject;
	private CallbackHandler callbackHandler;

	@Override
	public boolean login() throws LoginException {
		logger.info("Iniciando proceso de login...");
		String username = null;
		String password = null;
		try {
			Callback[] callbacks = new Callback[2];
			callbacks[0] = new NameCallback("username");
			callbacks[1] = new PasswordCallback("password: ", false);
			callbackHandler.handle(callbacks);
			username = ((NameCallback) callbacks[0]).getName();
			char[] passwordChars = ((PasswordCallback) callbacks[1]).getPassword();
			// A missing password stays null instead of becoming an empty string, so doLogin can
			// tell the two apart.
			password = passwordChars == null ? null : new String(passwordChars);

			HashMap<String,Object> mapLoginResult = LoginUtils.doLogin(username, password, options);
			// A null map fails the login, with the username in the message.
			if (mapLoginResult == null) {
				// usuario inexistente o contraseña vacía
				throw new FailedLoginException(new StringBuilder("Usuario o contraseña incorrectos: ").append(username).toString());
			}
			// Every principal field is overwritten from the map, so the "unknow" default from
			// initialize is lost even when the map has no name entry.
			principalName = (String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_NAME);
			principalNombre = (String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_NOMBRE);
			principalApellido = (String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_APELLIDO);
			principalUsername = (String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_USERNAME);
			principalEmail = (String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_EMAIL);
			principalRoles = (String[]) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_ROLES);
			// Without a principal name, nothing is added to the Subject and loginOk keeps its
			// earlier value, which login returns without throwing.
			if (principalName != null) {
				Principal principal = getIdentity();
				subject.getPrincipals().add(principal);
				// Exposes the authenticated name under the standard JAAS key so other modules in
				// the stack can reuse it.
				sharedState.put("javax.security.auth.login.name", principalName);
				super.loginOk = true;
			}
		} catch (NamingException e) {
			// Directory errors count as a failed login; callback problems below surface as generic
			// LoginExceptions.
			throw new FailedLoginException(new StringBuilder("Error en el login contra el LDAP: ").append(e.getMessage()).toString());
		} catch (IOException e) {
			throw new LoginException(new StringBuilder("Failed to invoke callback: ").append(e.toString()).toString());
		} catch (UnsupportedCallbackException e) {
			throw new LoginException(new StringBuilder("CallbackHandler does not support: ").append(e.getCallback()).toString());
		}
		logger.info(new StringBuilder("Finalizado proceso de login para usuario '").append(username).append("'. Resultado = ").append(super.loginOk).toString());
		return super.loginOk;
	}

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map<String, ?> sharedState, Map<String, ?> options) {
		super.initialize(subject, callbackHandler, sharedState, options);

		// Read Parameters and set properties
		this.principalName = (String) options.get(LoginModuleConstants.PRINCIPAL);
		if (this.principalName == null)
			this.principalName = "unknow";

		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
	}

	/**
	 * Create a Principal with the user information retrieved at login
	 *
	 */
	protected Principal getIdentity() {
		// Unlike the name and password values, the roles array read at login is carried into the
		// principal.
		return new UserPrincipal(this.principalName, this.principalNombre, this.principalApellido, this.principalUsername, this.principalEmail, this.principalRoles);
	}

	/**
	 * Create a Group containing the sets of roles for the authenticated user.
	 * Currently is an empty group
	 *
	 */
	protected Group[] getRoleSets() throws LoginException {
		// Left empty, so role checks against the Roles group find no members.
		SimpleGroup roles = new SimpleGroup("Roles");
		Group[] roleSets = { roles };
		return roleSets;
	}

}
