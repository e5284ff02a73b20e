package com.privivan.api.security;

import static org.junit.Assert.assertEquals;

import com.privivan.api.security.utils.LoginModuleConstants;

import java.io.File;
import java.net.InetAddress;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jboss.security.auth.callback.ObjectCallback;

import com.sun.security.auth.login.ConfigFile;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Test helper: serves stubs/directory.ldif in memory on a free loopback port and logs in through
 * the entries of stubs/jaas.conf pointed at it, as the application server would.
 */
public final class TestDirectory {

	public static final String URL;

	private static final Configuration JAAS = new ConfigFile(new File("stubs/jaas.conf").toURI());

	static {
		try {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=CORP,dc=EXAMPLE");
			config.setSchema(null);
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
			InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
			server.importFromLDIF(true, "stubs/directory.ldif");
			server.startListening();
			URL = "ldap://127.0.0.1:" + server.getListenPort();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The options of a stubs/jaas.conf entry, with ldapURL pointed at this directory. */
	public static Map<String, Object> options(String entry) {
		Map<String, Object> options = new HashMap<String, Object>(JAAS.getAppConfigurationEntry(entry)[0].getOptions());
		options.put(LoginModuleConstants.OPTIONS_LDAP_URL, URL);
		return options;
	}

	/** Logs in through a stubs/jaas.conf entry's module with the given options. */
	public static Subject login(final String entry, final Map<String, Object> options, CallbackHandler handler) throws LoginException {
		final AppConfigurationEntry module = JAAS.getAppConfigurationEntry(entry)[0];
		LoginContext context = new LoginContext(entry, new Subject(), handler, new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(module.getLoginModuleName(), module.getControlFlag(), options) };
			}
		});
		context.login();
		return context.getSubject();
	}

	/** Answers the name callback with name, and the password or certificate callback with secret. */
	public static CallbackHandler answering(final String name, final Object secret) {
		return callbacks -> {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback) {
					((NameCallback) callback).setName(name);
				} else if (callback instanceof PasswordCallback) {
					((PasswordCallback) callback).setPassword(((String) secret).toCharArray());
				} else {
					((ObjectCallback) callback).setCredential(secret);
				}
			}
		};
	}

	/** Checks that the principals login() adds and the caller principal hold testuser's directory values; returns them. */
	public static List<UserPrincipal> assertTestuser(Subject subject) {
		List<UserPrincipal> users = new ArrayList<UserPrincipal>(subject.getPrincipals(UserPrincipal.class));
		users.add(caller(subject));
		assertEquals(3, users.size());
		for (UserPrincipal user : users) {
			assertEquals("12345678Z", user.getName());
			assertEquals("Antonio Perez Gomez", user.getNombre());
			assertEquals("Perez Gomez", user.getApellido());
			assertEquals("testuser", user.getUsername());
			assertEquals("testuser@corp.example", user.getEmail());
		}
		return users;
	}

	/** The UserPrincipal of the subject's CallerPrincipal group, or null without that group. */
	public static UserPrincipal caller(Subject subject) {
		for (Group group : subject.getPrincipals(Group.class)) {
			if (group.getName().equals("CallerPrincipal")) {
				return (UserPrincipal) group.members().nextElement();
			}
		}
		return null;
	}
}
