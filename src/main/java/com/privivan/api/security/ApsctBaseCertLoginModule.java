package com.privivan.api.security;

import com.privivan.api.security.utils.LoginModuleConstants;
import com.privivan.api.security.utils.LoginUtils;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;
import org.jboss.security.SimpleGroup;
import org.jboss.security.auth.callback.ObjectCallback;
import org.jboss.security.auth.spi.AbstractServerLoginModule;

public class ApsctBaseCertLoginModule extends AbstractServerLoginModule {
	protected static final Logger logger = Logger
			.getLogger(ApsctBaseCertLoginModule.class);

	/** The login identity */
	private Principal identity;

	/** The proof of login identity */
	private X509Certificate credential;

	/** A flag indicating if this LoginModule should trace
	 * actions. This logs enter and exit message statements. */
	private boolean trace;

	/**The principal name */
	private String principalName;
	private String principalNombre;
	private String principalApellido;
	private String principalUsername;
	private String principalEmail;

	@Override
	public boolean login() throws LoginException {
		logger.info("Start login process");
		// If authentication has already been performed by another
		// LoginModule and the shared password is a X509Certificate validate the
		// username
		if (super.login() == true) {
			return getSharedCredentials();
		}

		/*
		 * If authentication has not been performed, authenticate the Subject
		 * in our login method. Set the loginOK to false until we have
		 * validated the user identity and credentials.
		 */
		super.loginOk = false;

		/*
		 * Prompt for an alias and a certificate through the
		 * CallbackHandler.
		 */
		Object[] info = getAliasAndCert();
		String alias = (String) info[0];
		credential = (X509Certificate) info[1];

		/*
		 * If certificate is not valid, return error
		 */
		try {
			credential.checkValidity(new Date());
		} catch (CertificateExpiredException e) {
			throw new LoginException("Certificado caducado");
		} catch (CertificateNotYetValidException e) {
			throw new LoginException(
					"Certificado no valido, revise que no esté caducado ni revocado.");
		}

		// Validate the user's alias and credential
		validateUnauthenticatedIdentity(alias);
		validateIdentity(alias);
		setData(alias);

		// Authentication has been successful
		super.loginOk = true;
		logger.info(new StringBuilder("Ending login process, authentication is: ").append(super.loginOk).toString());

		return loginOk;
	}

	private void setData(String alias) {
		if (getUseFirstPass()) {
			// Add the username and cert to the shared state map
			sharedState.put("javax.security.auth.login.name", alias);
			sharedState.put("javax.security.auth.login.password", credential);
		}

	}

	private void validateUnauthenticatedIdentity(String alias) {
		// Check for unauthenticated access, alias equals null, password equals null
		if (alias == null && credential == null) {
			// Null alias and credentials are ok, but the identity must be set accordingly
			identity = unauthenticatedIdentity;
			logger.info(new StringBuilder("Authenticating as unauthenticatedIdentity=").append(identity).toString());
		}
	}

	private void validateIdentity(String alias) throws FailedLoginException {
		// Check the alias and credential
		if (identity == null) {
			try {
				identity = createIdentity(alias);
			} catch (Exception e) {
				logger.info(new StringBuilder("Failed to create identity for alias:").append(alias).toString());
			}
			if (validateCredential(alias, credential) == false) {
				logger.info(new StringBuilder("Bad credential for alias=").append(alias).toString());
				throw new FailedLoginException(
						new StringBuilder("Supplied Credential did not match existing credential for ")
							.append(alias)
							.toString());
			}
		}
	}

	/**
	 * Method to Validate the alias and Certificate.
	 *
	 * @param alias
	 *            - entered alias
	 * @param cert
	 *            - certificate whose serial number is looked up
	 * @return true if the user information could be retrieved
	 * @throws FailedLoginException
	 */
	protected boolean validateCredential(String alias, X509Certificate cert) throws FailedLoginException {
		if (trace) {
			logger.info("enter: validateCredentail(String, X509Certificate)");
		}

		boolean isValid = false;
		// Obtenemos nombre CA
		String ca = cert.getIssuerX500Principal().getName();
		String CAIdentificationName = getCAIdentificationName(ca);
		// Obtenemos el dato principal (NIF, CIF, ...)
		Principal DN = cert.getSubjectDN();
		logger.info(new StringBuilder("DN value: ").append(DN.getName()).append("\nCA: ").append(CAIdentificationName).toString());
		String serialNumber = getSerialNumberFromDN(CAIdentificationName, DN);

		String username = (String) options.get(LoginModuleConstants.OPTIONS_USERNAME);
		String password = (String) options.get(LoginModuleConstants.OPTIONS_PASSWORD);

		if (serialNumber != null && !serialNumber.isEmpty()){
			isValid = setPrincipalInformation(username, password, serialNumber);
		}
		return isValid;
	}

	private String getCAIdentificationName(String name) {

		logger.info(new StringBuilder("name: ").append(name).toString());

		HashMap<String, String> attributes = new HashMap<String, String>();
		String[] params = name.split(",");
		for (String elem : params) {
			String[] param = elem.split("=");
			if (param.length > 1) {
				attributes.put(param[0].trim().toUpperCase(), param[1].trim());
			}
		}
		if (attributes.containsKey("OU") && attributes.get("OU") != null && !attributes.get("OU").isEmpty()) {
			return attributes.get("OU");
		} else if (attributes.containsKey("O")) {
			return attributes.get("O");
		}
		// If not contains OU or O, then throws ERROR
		throw new IllegalArgumentException(
				new StringBuilder("UserPrincipal does not contains OU or O ")
					.append(name)
					.toString()
			);

	}

	private String getSerialNumberFromDN(String CAIdentificationName, Principal DN) {
		String serialNumber;
		if (CAIdentificationName.toUpperCase().contains("CAMERFIRMA")) {
			// Camerfirma
			serialNumber = DN.getName().split("SERIALNUMBER=")[1].split(",")[0];
		} else if (CAIdentificationName.equalsIgnoreCase("FNMT Clase 2 CA")) {

			// The identifier follows " NIF " inside the CN
			serialNumber = DN.getName()
					.split("CN=")[1]
					.split(",")[0]
					.split(" NIF ")[1];

		} else if (CAIdentificationName.equalsIgnoreCase("DNIE")) {

			serialNumber = DN.getName().split("SERIALNUMBER=")[1].split(",")[0];
		} else if (CAIdentificationName.toUpperCase().equals("CERES")) {
			//serialNumber = <digitos>[Z |X |Y |K|M]
			serialNumber = DN.getName().split("SERIALNUMBER=")[1].split(",")[0];
		} else {
			serialNumber = DN.getName().split(",")[0].split("=")[1];
		}
		serialNumber = getSerialNumberForCertRepresentation(serialNumber);
		logger.info(new StringBuilder("El serial number es:").append(serialNumber).toString());
		return serialNumber;
	}

	private static String getSerialNumberForCertRepresentation(String serialNumber) {
		// Quita el prefijo IDCES-
		if (serialNumber.contains("IDCES"))
			serialNumber = serialNumber.split("IDCES-")[1];
		return serialNumber;
	}

	private Boolean setPrincipalInformation(String username, String password, String serialNumber) throws FailedLoginException {
		try {
			HashMap<String,Object> mapLoginResult = LoginUtils.getInformationByNumIdentification(username, password, serialNumber, options);
			principalName = (String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_NAME);
			this.setPrincipalNombre((String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_NOMBRE));
			this.setPrincipalApellido((String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_APELLIDO));
			this.setPrincipalUsername((String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_USERNAME));
			this.setPrincipalEmail((String) mapLoginResult.get(LoginModuleConstants.PRINCIPAL_EMAIL));
			if (principalName != null) {
				Principal principal = getIdentity();
				subject.getPrincipals().add(principal);
				sharedState.put("javax.security.auth.login.name", principalName);
				super.loginOk = true;
				logger.info("End Loggin process");
				return true;
			}
		} catch (NamingException e) {
			throw new FailedLoginException("Error recuperando el usuario del LDAP");
		}
		return false;
	}

	private Boolean getSharedCredentials() throws LoginException {
		Object username = sharedState.get("javax.security.auth.login.name");
		if (username instanceof Principal)
			identity = (Principal) username;
		else {
			String name = username.toString();
			try {
				identity = createIdentity(name);
			} catch (Exception e) {
				logger.info("Failed to create principal");
				throw new LoginException(
						new StringBuilder("Failed to create principal: ")
							.append(e.getMessage()).toString());
			}
		}

		Object password = sharedState.get("javax.security.auth.login.password");
		if (password instanceof X509Certificate)
			credential = (X509Certificate) password;
		else if (password != null) {
			logger.info("javax.security.auth.login.password is not X509Certificate");
			// Authentication has failed
			super.loginOk = false;
			return false;
		}

		return true;
	}

	/**
	 * Create a Principal with the user information retrieved at login
	 *
	 */
	protected Principal getIdentity() {
		return new UserPrincipal(principalName, this.principalNombre, this.principalApellido, this.principalUsername, this.principalEmail);
	}

	/**
	 * Create a Group containing the sets of roles for the authenticated user.
	 * Currently is an empty group
	 *
	 */
	protected Group[] getRoleSets() throws LoginException {
		SimpleGroup roles = new SimpleGroup("Roles");
		Group[] roleSets = { roles };
		return roleSets;
	}

	/**
	 * Prompt for an alias and a certificate through the CallbackHandler.
	 *
	 * @return the alias and the certificate.
	 * @throws LoginException
	 *             thrown if CallbackHandler is not set or fails.
	 */
	protected Object[] getAliasAndCert() throws LoginException {
		if (trace) {
			logger.info("enter: getAliasAndCert()");
		}

		// prompt for an alias and a certificate
		Object[] info = new Object[2];
		if (callbackHandler == null) {
			throw new LoginException(
					"Error: no CallbackHandler available to collect authentication information");
		}

		NameCallback nc = new NameCallback("Alias: ");
		ObjectCallback oc = new ObjectCallback("Certificate: ");

		Callback[] callbacks = { nc, oc };
		String alias = null;
		X509Certificate cert = null;
		try {
			callbackHandler.handle(callbacks);
			alias = ((NameCallback) callbacks[0]).getName();
			Object tmpCert = ((ObjectCallback) callbacks[1]).getCredential();
			if(tmpCert != null) {
				if (tmpCert instanceof X509Certificate) {
					cert = (X509Certificate) tmpCert;
					if(trace) {
						logger.info(new StringBuilder("found cert ").append(cert.getSerialNumber().toString(16)).append(":").append(cert.getSubjectDN().getName()).toString());
					}
				} else if (tmpCert instanceof X509Certificate[]) {
					X509Certificate[] certChain = (X509Certificate[]) tmpCert;
					if (certChain.length > 0) {
						cert = certChain[0];
					}
				}
				else {
					String msg = new StringBuilder("Don't know how to obtain X509Certificate from: ").append(tmpCert.getClass()).toString();
					logger.info(msg);
					throw new LoginException(msg);
				}
			}
		} catch (IOException e) {
			logger.info("Failed to invoke callback");
			throw new LoginException(
					new StringBuilder("Failed to invoke callback: ")
						.append(e.toString()).toString());
		} catch (UnsupportedCallbackException uce) {
			throw new LoginException(
					new StringBuilder("CallbackHandler does not support: ")
						.append(uce.getCallback()).toString());
		}
		info[0] = alias;
		info[1] = cert;
		if (trace) {
			logger.info("exit: getAliasAndCert()");
		}
		return info;

	}

	/** Initialize this LoginModule.
	 *
	 * @param subject the Subject to be authenticated.
	 * @param callbackHandler A CallbackHandler for communicating
	 *  with the end user (prompting for usernames and
	 *  passwords, for example).
	 * @param sharedState state shared with other configured LoginModules
	 * @param options options Options specified in the login Configuration for
	 * this particular LoginModule.
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map<String, ?> sharedState, Map<String, ?> options) {
		super.initialize(subject, callbackHandler, sharedState, options);

		// Read Parameters and set properties
		principalName = (String) options.get(LoginModuleConstants.PRINCIPAL);
		if (principalName == null)
			principalName = "unknow";
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
	}

	public String getPrincipalNombre() {
		return principalNombre;
	}

	public void setPrincipalNombre(String principalNombre) {
		this.principalNombre = principalNombre;
	}

	public String getPrincipalApellido() {
		return principalApellido;
	}

	public void setPrincipalApellido(String principalApellido) {
		this.principalApellido = principalApellido;
	}

	public String getPrincipalUsername() {
		return principalUsername;
	}

	public void setPrincipalUsername(String principalUsername) {
		this.principalUsername = principalUsername;
	}

	public String getPrincipalEmail() {
		return principalEmail;
	}

	public void setPrincipalEmail(String principalEmail) {
		this.principalEmail = principalEmail;
	}

}
