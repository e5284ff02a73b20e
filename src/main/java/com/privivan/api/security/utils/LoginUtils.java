package com.privivan.api.security.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

public class LoginUtils {

	// atributos de configuración
	private static String baseUsers;
	/**
	 * All of these fields are shared by every call. Each public method copies the values it needs
	 * from its options before any private helper reads them. A field a method does not set keeps
	 * whatever the previous call stored. The public methods are synchronized, so one call's values
	 * are not overwritten by another thread's call while it runs.
	 */
	private static String baseAlfGroups;
	private static String uo;
	private static String ldapURL;
	private static String identificationField;
	private static String numIdentificationField;
	private static String emailField;
	private static String rolField;
	private static String applicationField;
	private static String memberOfField;
	private static String memberField;
	private static String distinguishedNameField;
	private static String certificateField;

	/**
	 * Loguea a un usuario y devuelve un mapa con todos sus atributos
	 * @param username String nombre de usuario
	 * @param password String contraseña
	 * @param options Mapa con opciones:
	 * 					OPTIONS_BASE_USERS
	 * 					OPTIONS_OU
	 * 					OPTIONS_LDAP_URL
	 * 					OPTIONS_IDENTIFICATION_FIELD
	 * 					OPTIONS_EMAIL_FIELD
	 * 					OPTIONS_ROL_FIELD
	 * 					OPTIONS_CERTIFICATE_FIELD
	 * 					APPLICATION_FIELD
	 * 					APPLICATION_NAME
	 * @return HashMap con los atributos
	 * 					PRINCIPAL_NAME
	 * 					PRINCIPAL_NOMBRE
	 * 					PRINCIPAL_SOLO_NOMBRE
	 * 					PRINCIPAL_APELLIDO
	 * 					PRINCIPAL_EMAIL
	 * 					PRINCIPAL_ROLES
	 * 					PRINCIPAL_USERNAME
	 * 					PRINCIPAL_PASSWORD
	 * 					PRINCIPAL_CERTIFICATE
	 * 					PRINCIPAL_APPLICATIONS
	 * @throws NamingException
	 */
	public static synchronized HashMap<String, Object> doLogin(String username, String password, Map<String, ?> options) throws NamingException{

		// recuperar información de configuración
		baseUsers = (String)options.get(LoginModuleConstants.OPTIONS_BASE_USERS);
		uo = (String)options.get(LoginModuleConstants.OPTIONS_OU);
		ldapURL = (String)options.get(LoginModuleConstants.OPTIONS_LDAP_URL);
		identificationField = (String)options.get(LoginModuleConstants.OPTIONS_IDENTIFICATION_FIELD);
		emailField = (String)options.get(LoginModuleConstants.OPTIONS_EMAIL_FIELD);
		rolField = (String)options.get(LoginModuleConstants.OPTIONS_ROL_FIELD);

		applicationField = (String)options.get(LoginModuleConstants.APPLICATION_FIELD);

		certificateField = (String)options.get(LoginModuleConstants.OPTIONS_CERTIFICATE_FIELD);

		// preparar filtros
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put(identificationField, escaparValorFiltro(username));
		// The application filter applies only when the field is configured and APPLICATION_NAME is
		// present in options. Its value is inserted as given.
		if (applicationField!=null && !applicationField.isEmpty() && options.containsKey(LoginModuleConstants.APPLICATION_NAME)){
			filters.put(applicationField, (String)options.get(LoginModuleConstants.APPLICATION_NAME));
		}

		// preparar campos a recuperar (tipo 1: String, tipo 4: byte[])
		Map<String, AttributeProperties> resultFields = new HashMap<String, AttributeProperties>();
		// AttributeProperties(type, multivalued): multivalued fields are stored as arrays, and
		// single-valued fields store the first value.
		resultFields.put(LoginModuleConstants.CAR_LICENSE, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		resultFields.put(LoginModuleConstants.CN, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		resultFields.put(LoginModuleConstants.GIVEN_NAME, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		resultFields.put(LoginModuleConstants.SN, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		if (emailField!=null && !emailField.isEmpty()){
			resultFields.put(emailField, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		}
		if (rolField!=null && !rolField.isEmpty()){
			// Roles are multivalued STRING_TYPE, so they are stored as a String[]. Callers cast
			// PRINCIPAL_ROLES to String[] and depend on that.
			resultFields.put(rolField, new AttributeProperties(AttributeProperties.STRING_TYPE, true));
		}
		if (applicationField!=null && !applicationField.isEmpty()){
			// Applications are stored as a String[], which callers cast PRINCIPAL_APPLICATIONS to.
			resultFields.put(applicationField, new AttributeProperties(AttributeProperties.STRING_TYPE, true));
		}
		if (certificateField!=null && !certificateField.isEmpty()){
			// The certificate is BYTEARRAY_TYPE. Each value is byte[], or null if it is neither bytes nor
			// text.
			resultFields.put(certificateField, new AttributeProperties(AttributeProperties.BYTEARRAY_TYPE, false));
		}

		// Establecemos una conexion administrativa para obtener informacion
		DirContext dirContext = establecerConexion(null,null, options);

		// recuperamos las propiedades usuario
		HashMap<String, HashMap<String, Object>> usersProperties = recuperarUserPropertiesByFilters(dirContext, filters, resultFields);

		// recuperamos información para acceder
		String uid = (String)recuperarAtributobyDisplayName(dirContext, username, LoginModuleConstants.CN, false);
		// cerramos la conexion
		cerrarConexion(dirContext);

		// ahora con las propiedades recuperadas podemos hacer el login simulando que accedemos directamente a la cuenta
		if (usersProperties==null || usersProperties.isEmpty() || usersProperties.get("user1").isEmpty()){
			// no existe el usuario
			return null;
		}

		// Only the first search result is used. Any further entries that match the same identifier
		// are ignored.
		HashMap<String, Object> userProperties = usersProperties.get("user1");

		// una contraseña vacía haría un bind anónimo que el servidor acepta
		if (password == null || password.isEmpty()){
			return null;
		}

		// establecemos una conexión con los datos al acceso
		DirContext authContext = establecerConexion(uid, password, null);

		// The user bind uses the CN read from the directory, not the login name. A user is
		// authenticated against cn=<that CN>,<OU>,<baseUsers>.
		if (authContext==null){
			// si ha fallado el login
			return null;
		}

		// si ha funcionado cerramos la conexion
		cerrarConexion(authContext);

		// devolvemos HashMap con propiedades
		HashMap<String, Object> result = new HashMap<String, Object>();
		// These are null when the user entry lacks the attribute.
		result.put(LoginModuleConstants.PRINCIPAL_NAME, userProperties.get(LoginModuleConstants.CAR_LICENSE));
		result.put(LoginModuleConstants.PRINCIPAL_NOMBRE, userProperties.get(LoginModuleConstants.CN));
		result.put(LoginModuleConstants.PRINCIPAL_SOLO_NOMBRE, userProperties.get(LoginModuleConstants.GIVEN_NAME));
		result.put(LoginModuleConstants.PRINCIPAL_APELLIDO, userProperties.get(LoginModuleConstants.SN));
		result.put(LoginModuleConstants.PRINCIPAL_USERNAME, username);
		result.put(LoginModuleConstants.PRINCIPAL_PASSWORD, password);

		if (emailField!=null && !emailField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_EMAIL, userProperties.get(emailField));
		}
		if (rolField!=null && !rolField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_ROLES, userProperties.get(rolField));
		}
		if (applicationField!=null && !applicationField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_APPLICATIONS, userProperties.get(applicationField));
		}
		if (certificateField!=null && !certificateField.isEmpty()){
			// The certificate is single-valued, so this is the first byte[] value.
			result.put(LoginModuleConstants.PRINCIPAL_CERTIFICATE, userProperties.get(certificateField));
		}

		return result;

	}

	/**
	 * Similar a doLogin pero sin contraseña y devolviendo un HashMap con hashMap de cada usuario recuperado
	 * @param departamentConsult controlado por opción OPTIONS_ROL_FIELD
	 * @param userConsult controlado por opción OPTIONS_IDENTIFICATION_FIELD
	 * @param options
	 * @return HashMap con hashMap de cada usuario cuyo filtro se fundamenta en OPTIONS_ROL_FIELD y OPTIONS_IDENTIFICATION_FIELD
	 * @throws NamingException
	 */
	public static synchronized HashMap<String, HashMap<String, Object>> getDepartamentUsers(String departamentConsult, String userConsult, Map<String, ?> options) throws NamingException{

		// recuperar información de configuración
		baseUsers = (String)options.get(LoginModuleConstants.OPTIONS_BASE_USERS);
		uo = (String)options.get(LoginModuleConstants.OPTIONS_OU);
		ldapURL = (String)options.get(LoginModuleConstants.OPTIONS_LDAP_URL);
		identificationField = (String)options.get(LoginModuleConstants.OPTIONS_IDENTIFICATION_FIELD);
		emailField = (String)options.get(LoginModuleConstants.OPTIONS_EMAIL_FIELD);
		rolField = (String)options.get(LoginModuleConstants.OPTIONS_ROL_FIELD);

		// preparar filtros
		Map<String, Object> filters = new HashMap<String, Object>();
		// Each criterion is added only when both its field and its value are non-empty. Either one
		// can be given alone.
		if (identificationField!=null && !identificationField.isEmpty() && userConsult!=null && !userConsult.isEmpty()){
			filters.put(identificationField, escaparValorFiltro(userConsult));
		}
		if (rolField!=null && !rolField.isEmpty() && departamentConsult!=null && !departamentConsult.isEmpty()){
			filters.put(rolField, escaparValorFiltro(departamentConsult));
		}

		// preparar campos a recuperar
		Map<String, AttributeProperties> resultFields = new HashMap<String, AttributeProperties>();
		resultFields.put(LoginModuleConstants.CAR_LICENSE, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		resultFields.put(LoginModuleConstants.CN, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		resultFields.put(LoginModuleConstants.GIVEN_NAME, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		resultFields.put(LoginModuleConstants.SN, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		if (emailField!=null && !emailField.isEmpty()){
			resultFields.put(emailField, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		}
		if (rolField!=null && !rolField.isEmpty()){
			resultFields.put(rolField, new AttributeProperties(AttributeProperties.STRING_TYPE, true));
		}

		// Establecemos una conexion administrativa para obtener informacion
		DirContext dirContext = establecerConexion(null,null, options);

		// recuperamos las propiedades usuario
		HashMap<String, HashMap<String, Object>> usersProperties = recuperarUserPropertiesByFilters(dirContext, filters, resultFields);

		// cerramos la conexion
		cerrarConexion(dirContext);

		if (usersProperties==null || usersProperties.isEmpty()){
			// no existe el usuario
			return null;
		}

		// HashMap iteration order, not search order, decides which duplicate survives.
		Iterator<Entry<String,HashMap<String, Object>>> it = usersProperties.entrySet().iterator();
		HashMap<String, HashMap<String, Object>> resultMap = new HashMap<String, HashMap<String, Object>>();

		while(it.hasNext()){
			Entry<String,HashMap<String, Object>> entry = it.next();

			HashMap<String, Object> userProperties = entry.getValue();
			if (userProperties.isEmpty()){
				continue;
			}

			// devolvemos HashMap con propiedades
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put(LoginModuleConstants.PRINCIPAL_NAME, userProperties.get(LoginModuleConstants.CAR_LICENSE));
			result.put(LoginModuleConstants.PRINCIPAL_NOMBRE, userProperties.get(LoginModuleConstants.CN));
			result.put(LoginModuleConstants.PRINCIPAL_SOLO_NOMBRE, userProperties.get(LoginModuleConstants.GIVEN_NAME));
			result.put(LoginModuleConstants.PRINCIPAL_APELLIDO, userProperties.get(LoginModuleConstants.SN));

			if (emailField!=null && !emailField.isEmpty()){
				result.put(LoginModuleConstants.PRINCIPAL_EMAIL, userProperties.get(emailField));
			}
			if (rolField!=null && !rolField.isEmpty()){
				result.put(LoginModuleConstants.PRINCIPAL_ROLES, userProperties.get(rolField));
			}

			// Users are keyed by CAR_LICENSE. Two entries with the same value collapse into one,
			// and the later one in HashMap order wins. Entries without the attribute all go under
			// the null key.
			resultMap.put((String) userProperties.get(LoginModuleConstants.CAR_LICENSE), result);
		}

		return resultMap;
	}

	/**
	 * Similar a doLogin pero sin contraseña y devolviendo un HashMap con hashMap de cada usuario recuperado para AE
	 * @param options
	 * @param dptosList lista de departamentos a filtrar por OPTIONS_ROL_FIELD; si es vacía se recuperan todos
	 * @return HashMap con hashMap de cada usuario cuyo filtro se fundamenta en OPTIONS_ROL_FIELD
	 * @throws NamingException
	 */
	public static synchronized HashMap<String, HashMap<String, Object>> getUsersAE(Map<String, ?> options, List<String> dptosList) throws NamingException{

		// recuperar información de configuración
		baseUsers = (String)options.get(LoginModuleConstants.OPTIONS_BASE_USERS);
		uo = (String)options.get(LoginModuleConstants.OPTIONS_OU);
		ldapURL = (String)options.get(LoginModuleConstants.OPTIONS_LDAP_URL);
		identificationField = (String)options.get(LoginModuleConstants.OPTIONS_IDENTIFICATION_FIELD);
		emailField = (String)options.get(LoginModuleConstants.OPTIONS_EMAIL_FIELD);
		rolField = (String)options.get(LoginModuleConstants.OPTIONS_ROL_FIELD);

		// preparar filtros
		Map<String, Object> filters = new HashMap<String, Object>();
		// Building the department filter has three cases. One department gives a plain equality on
		// rolField. Several give a List, which the filter builder turns into an OR group. Null or
		// empty uses the unescaped "*", which matches every entry that has rolField.
		if (dptosList != null && !dptosList.isEmpty()){
			if (dptosList.size() == 1){
				filters.put(rolField, escaparValorFiltro(dptosList.get(0)));
			} else {
				List<String> dptosFiltro = new ArrayList<String>();
				for (String dpto : dptosList){
					dptosFiltro.add(escaparValorFiltro(dpto));
				}
				filters.put(rolField, dptosFiltro);
			}
		} else {
			filters.put(rolField, "*");
		}


		// preparar campos a recuperar
		Map<String, AttributeProperties> resultFields = new HashMap<String, AttributeProperties>();
		resultFields.put(LoginModuleConstants.CAR_LICENSE, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		resultFields.put(LoginModuleConstants.CN, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		resultFields.put(LoginModuleConstants.GIVEN_NAME, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		resultFields.put(LoginModuleConstants.SN, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		// PRINCIPAL_USERNAME below is read from this field, so identificationField must be
		// configured for getUsersAE.
		resultFields.put(identificationField, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		if (emailField!=null && !emailField.isEmpty()){
			resultFields.put(emailField, new AttributeProperties(AttributeProperties.STRING_TYPE, false));
		}

		// Establecemos una conexion administrativa para obtener informacion
		DirContext dirContext = establecerConexion(null,null, options);

		// recuperamos las propiedades usuario
		HashMap<String, HashMap<String, Object>> usersProperties = recuperarUserPropertiesByFilters(dirContext, filters, resultFields);

		// cerramos la conexion
		cerrarConexion(dirContext);

		if (usersProperties==null || usersProperties.isEmpty()){
			// no existe el usuario
			return null;
		}

		Iterator<Entry<String,HashMap<String, Object>>> it = usersProperties.entrySet().iterator();
		HashMap<String, HashMap<String, Object>> resultMap = new HashMap<String, HashMap<String, Object>>();

		while(it.hasNext()){
			Entry<String,HashMap<String, Object>> entry = it.next();

			HashMap<String, Object> userProperties = entry.getValue();
			if (userProperties.isEmpty()){
				continue;
			}

			// devolvemos HashMap con propiedades
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put(LoginModuleConstants.PRINCIPAL_NAME, userProperties.get(LoginModuleConstants.CAR_LICENSE));
			result.put(LoginModuleConstants.PRINCIPAL_NOMBRE, userProperties.get(LoginModuleConstants.CN));
			result.put(LoginModuleConstants.PRINCIPAL_SOLO_NOMBRE, userProperties.get(LoginModuleConstants.GIVEN_NAME));
			result.put(LoginModuleConstants.PRINCIPAL_APELLIDO, userProperties.get(LoginModuleConstants.SN));
			result.put(LoginModuleConstants.PRINCIPAL_USERNAME, userProperties.get(identificationField));


			if (emailField!=null && !emailField.isEmpty()){
				result.put(LoginModuleConstants.PRINCIPAL_EMAIL, userProperties.get(emailField));
			}

			resultMap.put((String) userProperties.get(LoginModuleConstants.CAR_LICENSE), result);
		}

		return resultMap;
	}


	/**
	 * Recuperamos informacion de un usuario en base a su displayName
	 * @param username String nombre de usuario
	 * @param password String contraseña
	 * @param userConsult String displayName
	 * @param options Mapa con opciones:
	 * 					OPTIONS_BASE_USERS
	 * 					OPTIONS_OU
	 * 					OPTIONS_LDAP_URL
	 * 					OPTIONS_IDENTIFICATION_FIELD
	 * 					OPTIONS_EMAIL_FIELD
	 * 					OPTIONS_ROL_FIELD
	 * 					OPTIONS_MEMBER_OF_FIELD
	 * @return HashMap con los atributos
	 * 					PRINCIPAL_NAME
	 * 					PRINCIPAL_NOMBRE
	 * 					PRINCIPAL_APELLIDO
	 * 					PRINCIPAL_EMAIL
	 * 					PRINCIPAL_ROLES
	 * 					PRINCIPAL_USERNAME
	 * 					PRINCIPAL_MEMBERS_OF
	 * @throws NamingException
	 */
	public static synchronized HashMap<String, Object> getInformationByDisplayName(String username, String password, String userConsult, Map<String, ?> options) throws NamingException{

		// recuperar información de configuración
		baseUsers = (String)options.get(LoginModuleConstants.OPTIONS_BASE_USERS);
		uo = (String)options.get(LoginModuleConstants.OPTIONS_OU);
		ldapURL = (String)options.get(LoginModuleConstants.OPTIONS_LDAP_URL);
		identificationField = (String)options.get(LoginModuleConstants.OPTIONS_IDENTIFICATION_FIELD);
		emailField = (String)options.get(LoginModuleConstants.OPTIONS_EMAIL_FIELD);
		rolField = (String)options.get(LoginModuleConstants.OPTIONS_ROL_FIELD);
		memberOfField = (String)options.get(LoginModuleConstants.OPTIONS_MEMBER_OF_FIELD);

		// Establecemos una conexion administrativa para obtener informacion
		DirContext dirContext = establecerConexion(null,null, options);
		if (dirContext == null){
			// falló acceso al LDAP
			return null;
		}

		HashMap<String, Object> result = new HashMap<String, Object>();
		// Every attribute costs its own search on the same context. When no entry matches, all
		// values are null, but the map itself is still returned.
		result.put(LoginModuleConstants.PRINCIPAL_NAME, (String)recuperarAtributobyDisplayName(dirContext, userConsult, LoginModuleConstants.CAR_LICENSE, false));
		result.put(LoginModuleConstants.PRINCIPAL_NOMBRE, (String)recuperarAtributobyDisplayName(dirContext, userConsult, LoginModuleConstants.CN, false));
		result.put(LoginModuleConstants.PRINCIPAL_APELLIDO, (String)recuperarAtributobyDisplayName(dirContext, userConsult, LoginModuleConstants.SN, false));
		result.put(LoginModuleConstants.PRINCIPAL_USERNAME, userConsult);

		if (emailField!=null && !emailField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_EMAIL, (String)recuperarAtributobyDisplayName(dirContext, userConsult, emailField, false));
		}
		if (rolField!=null && !rolField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_ROLES, (String[])recuperarAtributobyDisplayName(dirContext, userConsult, rolField, true));
		}
		if (memberOfField!=null && !memberOfField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_MEMBERS_OF, (String[])recuperarAtributobyDisplayName(dirContext, userConsult, memberOfField, true));
		}

		// cerramos la conexion
		cerrarConexion(dirContext);

		return result;
	}

	/**
	 * Recuperamos información de un usuario por su  distinguished name
	 * @param username String nombre de usuario
	 * @param password String contraseña
	 * @param distinguishedName String
	 * @param options Mapa con opciones:
	 * 					OPTIONS_BASE_USERS
	 * 					OPTIONS_BASE_ALG_GROUPS
	 * 					OPTIONS_OU
	 * 					OPTIONS_LDAP_URL
	 * 					OPTIONS_IDENTIFICATION_FIELD
	 * 					OPTIONS_DISTINGUISHED_NAME_FIELD
	 * 					OPTIONS_MEMBER_OF_FIELD
	 * 					OPTIONS_MEMBER_FIELD
	 * @return HashMap con los atributos
	 * 					PRINCIPAL_NOMBRE
	 * 					PRINCIPAL_MEMBERS_OF
	 * 					PRINCIPAL_MEMBERS
	 * @throws NamingException
	 */

	public static synchronized HashMap<String, Object> getInformationByDistinguisedName(String username, String password, String  distinguishedName, Map<String, ?> options) throws NamingException{

		// recuperar información de configuración
		baseUsers = (String)options.get(LoginModuleConstants.OPTIONS_BASE_USERS);
		baseAlfGroups = (String)options.get(LoginModuleConstants.OPTIONS_BASE_ALG_GROUPS);
		uo = (String)options.get(LoginModuleConstants.OPTIONS_OU);
		ldapURL = (String)options.get(LoginModuleConstants.OPTIONS_LDAP_URL);
		identificationField = (String)options.get(LoginModuleConstants.OPTIONS_IDENTIFICATION_FIELD);
		distinguishedNameField = (String)options.get(LoginModuleConstants.OPTIONS_DISTINGUISHED_NAME_FIELD);
		memberOfField = (String)options.get(LoginModuleConstants.OPTIONS_MEMBER_OF_FIELD);
		memberField = (String)options.get(LoginModuleConstants.OPTIONS_MEMBER_FIELD);

		// Establecemos una conexion administrativa para obtener informacion
		DirContext dirContext = establecerConexion(null,null, options);
		if (dirContext == null){
			// falló acceso al LDAP
			return null;
		}

		HashMap<String, Object> result = new HashMap<String, Object>();
		// Groups are searched under baseAlfGroups, not baseUsers. The distinguished name is
		// matched against distinguishedNameField.
		result.put(LoginModuleConstants.PRINCIPAL_NOMBRE, (String)recuperarAtributobyDistinguishedName(dirContext, distinguishedName, LoginModuleConstants.CN, false));
		if (memberOfField!=null && !memberOfField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_MEMBERS_OF, (String[])recuperarAtributobyDistinguishedName(dirContext, distinguishedName, memberOfField, true));
		}
		if (memberField!=null && !memberField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_MEMBERS, (String[])recuperarAtributobyDistinguishedName(dirContext, distinguishedName, memberField, true));
		}

		// cerramos la conexion
		cerrarConexion(dirContext);

		return result;
	}

	/**
	 * Recuperamos información de un usuario por su número de identificación
	 * @param username String nombre de usuario
	 * @param password String contraseña
	 * @param userConsult String numero identificación
	 * @param options Mapa con opciones:
	 * 					OPTIONS_BASE_USERS
	 * 					OPTIONS_OU
	 * 					OPTIONS_LDAP_URL
	 * 					OPTIONS_IDENTIFICATION_FIELD
	 * 					OPTIONS_NUM_IDENTIFICATION_FIELD
	 * 					OPTIONS_EMAIL_FIELD
	 * 					OPTIONS_ROL_FIELD
	 * @return HashMap con los atributos
	 * 					PRINCIPAL_NAME
	 * 					PRINCIPAL_NOMBRE
	 * 					PRINCIPAL_APELLIDO
	 * 					PRINCIPAL_EMAIL
	 * 					PRINCIPAL_ROLES
	 * 					PRINCIPAL_USERNAME
	 * @throws NamingException
	 */
	public static synchronized HashMap<String, Object> getInformationByNumIdentification(String username, String password, String userConsult,
			Map<String, ?> options) throws NamingException {
		// recuperar información de configuración
		baseUsers = (String)options.get(LoginModuleConstants.OPTIONS_BASE_USERS);
		uo = (String)options.get(LoginModuleConstants.OPTIONS_OU);
		ldapURL = (String)options.get(LoginModuleConstants.OPTIONS_LDAP_URL);
		identificationField = (String)options.get(LoginModuleConstants.OPTIONS_IDENTIFICATION_FIELD);
		numIdentificationField = (String)options.get(LoginModuleConstants.OPTIONS_NUM_IDENTIFICATION_FIELD);
		emailField = (String)options.get(LoginModuleConstants.OPTIONS_EMAIL_FIELD);
		rolField = (String)options.get(LoginModuleConstants.OPTIONS_ROL_FIELD);

		// Establecemos una conexion administrativa para obtener informacion
		DirContext dirContext = establecerConexion(null,null, options);
		if (dirContext == null){
			// falló acceso al LDAP
			return null;
		}

		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put(LoginModuleConstants.PRINCIPAL_NAME, (String)recuperarAtributobyNumIdentification(dirContext, userConsult, LoginModuleConstants.CAR_LICENSE, false));
		result.put(LoginModuleConstants.PRINCIPAL_NOMBRE, (String)recuperarAtributobyNumIdentification(dirContext, userConsult, LoginModuleConstants.CN, false));
		result.put(LoginModuleConstants.PRINCIPAL_APELLIDO, (String)recuperarAtributobyNumIdentification(dirContext, userConsult, LoginModuleConstants.SN, false));
		// The login name is taken from identificationField of the entry found by
		// numIdentificationField.
		result.put(LoginModuleConstants.PRINCIPAL_USERNAME, (String)recuperarAtributobyNumIdentification(dirContext, userConsult, identificationField, false));

		if (emailField!=null && !emailField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_EMAIL, (String)recuperarAtributobyNumIdentification(dirContext, userConsult, emailField, false));
		}
		if (rolField!=null && !rolField.isEmpty()){
			result.put(LoginModuleConstants.PRINCIPAL_ROLES, (String[])recuperarAtributobyNumIdentification(dirContext, userConsult, rolField, true));
		}

		// cerramos la conexion
		cerrarConexion(dirContext);

		return result;
	}


	/**
	 * Abre una conexión administrativa o al usuario final
	 * @param username String almacenado si username pasado como parámetro es null
	 * @param password String almacenado si username pasado como parámetro es null
	 * @param options Mapa con opciones:
	 * 					OPTIONS_CERTIFICATE_FIELD
	 * 					OPTIONS_BASE_USERS
	 * 					OPTIONS_OU
	 * 					OPTIONS_USERNAME
	 * 					OPTIONS_PASSWORD
	 * @return
	 * @throws NamingException
	 */
	private static DirContext establecerConexion(String username, String password, Map<String, ?> options) throws NamingException{
		StringBuilder dn = new StringBuilder();

		// With no username this is the administrative bind. Its DN is
		// cn=<OPTIONS_USERNAME>,<baseUsers> and never includes the OU, and options must not be
		// null on this path.
		if (username == null){
			// Conexion administrativa
			username = (String)options.get(LoginModuleConstants.OPTIONS_USERNAME);
			password = (String)options.get(LoginModuleConstants.OPTIONS_PASSWORD);
			dn.append(new StringBuilder().append("cn=").append(username).append(",").append(baseUsers).toString());
		} else {
			// Conexion con usuario
			dn.append(new StringBuilder().append("cn=").append(Rdn.escapeValue(username)).append(",").toString());

			// The CN is escaped as a DN value, so "Perez, Antonio" binds as cn=Perez\, Antonio.
			// A user bind puts the OU in between. With username "u1", uo "ou=P" and baseUsers
			// "dc=x" the DN is "cn=u1,ou=P,dc=x". The entry must sit at exactly that DN for the
			// bind to match it.
			if (uo!= null && !uo.isEmpty()){
				dn.append(new StringBuilder().append(uo).append(",").toString());
			}

			dn.append(baseUsers);
		}

		DirContext ctx = createDircontext(dn.toString(), password);
		// Only calls that pass options get this. doLogin passes null for the user bind, so only
		// administrative contexts have it. It tells the JNDI LDAP provider to return the
		// certificate attribute as byte[] rather than String.
		if (options != null && options.get(LoginModuleConstants.OPTIONS_CERTIFICATE_FIELD) != null){
			String certificateField = (String)options.get(LoginModuleConstants.OPTIONS_CERTIFICATE_FIELD);
			ctx.addToEnvironment("java.naming.ldap.attributes.binary", certificateField);
		}

		return ctx;
	}

	/**
	 * Cerrar el ctx pasado como parámetro
	 * @param ctx
	 * @throws NamingException
	 */
	private static void cerrarConexion(DirContext ctx) throws NamingException {
		ctx.close();
	}

	/**
	 * Crear Dir Context
	 * @param dn
	 * @param password
	 * @return
	 * @throws NamingException
	 */
	private static DirContext createDircontext(String dn, String password)
			throws NamingException {

		// InitialDirContext takes its settings in a Hashtable.
		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// ldapURL must already be set by the public method that opened this connection.
		environment.put(Context.PROVIDER_URL, ldapURL);
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		environment.put(Context.SECURITY_PRINCIPAL, dn);
		environment.put(Context.SECURITY_CREDENTIALS, password);

		return new InitialDirContext(environment);
	}

	/**
	 * Escapa los caracteres especiales de un valor usado en un filtro LDAP
	 * @param value
	 * @return
	 */
	private static String escaparValorFiltro(String value) {
		// Escapes the special filter characters in one pass. For example, "a*b(c)" becomes
		// "a\2ab\28c\29", so a user name containing '*' matches literally instead of acting as a
		// wildcard. Other characters, including non-ASCII ones, pass through unchanged.
		if (value == null) {
			// A null value stays null. The filter builder skips any value that is neither a String
			// nor a List, so that criterion adds nothing to the filter.
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}



	/**
	 * Recuperamos las propiedades de los usuarios en base a unos filtros dados y para que propiedades.
	 * @param authContext : DirContext administrativo o de acceso.
	 * @param filters Map<String,Object> : Propiedades y valores a filtrar en el AD.
	 * @param resultFields Map<String, AttributeProperties> : Propiedades y si es multivaluado o no y su tipo de dato.
	 * @return Map<String, Object> : Propiedades y valores recuperados relativos al usuario en un HashMap para cada usuario
	 * @throws NamingException
	 */
	private static HashMap<String, HashMap<String, Object>> recuperarUserPropertiesByFilters(DirContext authContext, Map<String, Object> filters, Map<String, AttributeProperties> resultFields)throws NamingException {

		// Users are keyed "user1", "user2", … in the order the search returns them, counting from
		// 1. doLogin depends on this and reads only "user1", the first hit.
		HashMap<String, HashMap<String, Object>> usersPropsMap = new HashMap<String, HashMap<String, Object>>();
		HashMap<String, Object> currentUserPropsValues = null;
		// Construccion de parametros de conexion
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		//Filtros de busqueda
		String filtersStr = "";
		Iterator<Entry<String,Object>> it = filters.entrySet().iterator();
		while (it.hasNext()){
			Entry<String,Object> entry = it.next();
			String propName = entry.getKey();
			Object propValueObj = entry.getValue();
			// Values that are neither a String nor a List, including null, add nothing to the
			// filter. The '&' goes once, before the first criterion: "&(a=1)(b=2)".
			String and = filtersStr.isEmpty() ? "&" : "";
			if (propValueObj instanceof String){
				filtersStr = new StringBuilder().append(filtersStr).append(and).append("(").append(propName).append("=").append(propValueObj).append(")").toString();
			} else if (propValueObj instanceof List<?>){
				List<?> values = (List<?>)propValueObj;
				filtersStr = new StringBuilder().append(filtersStr).append(and).append("(|").toString();

				for (Object value: values){
					filtersStr = new StringBuilder().append(filtersStr).append("(").append(propName).append("=").append(value).append(")").toString();
				}
				filtersStr = new StringBuilder().append(filtersStr).append(")").toString();
			}

		}

		// The search starts at baseUsers and covers the whole subtree. The built string gets one
		// more pair of parentheses around it, so a single filter {uid: "u1"} becomes
		// "(&(uid=u1))".
		NamingEnumeration<?> searchResults = authContext.search(baseUsers, "(" + filtersStr + ")", constraints);
        int numUsers = 0;
		while (searchResults != null && searchResults.hasMoreElements()) {
			numUsers++;
			SearchResult searchResult = (SearchResult) searchResults.next();
			currentUserPropsValues = new HashMap<String, Object>();
			Attributes attributes = searchResult.getAttributes();
			if (attributes != null) {
				NamingEnumeration<?> enums = attributes.getAll();
				while (enums.hasMore()) {
					Attribute attribute = (Attribute)enums.next();
					String attrName = attribute.getID();
					// Attributes are matched by exact, case-sensitive ID. The ID the server
					// returns must be spelled the same as the configured field name.
					if (resultFields.containsKey(attrName)){
						AttributeProperties attrProperties = resultFields.get(attrName);
						boolean attrIsMultiple = attrProperties.isMultivalued();
						int attrType = attrProperties.getType();

						Object[] items = null;
						// tipos: 0 genérico, 1 String, 2 Integer, 3 Boolean, 4 byte[]
						if(AttributeProperties.OBJECT_TYPE == attrType){
							items = new Object[attribute.size()];
						}else if (AttributeProperties.STRING_TYPE == attrType){
							items = new String[attribute.size()];
						} else if (AttributeProperties.INTEGER_TYPE == attrType){
							items = new Integer[attribute.size()];
						} else if (AttributeProperties.BOOLEAN_TYPE == attrType){
							items = new Object[attribute.size()];
						} else if (AttributeProperties.BYTEARRAY_TYPE == attrType){
							items = new Object[attribute.size()];
						}
						int valueCont = 0;
						NamingEnumeration<?> namingEnu = attribute.getAll();
						while (namingEnu.hasMore()) {
							Object item = namingEnu.next();
							if(AttributeProperties.OBJECT_TYPE == attrType){
								items[valueCont] = item;
							}else if (AttributeProperties.STRING_TYPE == attrType){
								items[valueCont] = (String)item;
							} else if (AttributeProperties.INTEGER_TYPE == attrType){
								items[valueCont] = (Integer)item;
							} else if (AttributeProperties.BOOLEAN_TYPE == attrType){
								String value = (String)item;
								// Only "true", in any letter case, gives true. "TRUE" yields true,
								// while "yes", "1" or an empty value yield false.
								if (value == null || value.equals("") || !value.equalsIgnoreCase("true")){
									value = "false";
								}
								items[valueCont] = new Boolean(value);
							} else if (AttributeProperties.BYTEARRAY_TYPE == attrType){
								if (item instanceof byte[]){
									items[valueCont] = item;
								} else if (item instanceof String){
									String value = (String)item;
									// A certificate that comes back as text is turned into bytes
									// with the platform default charset.
									items[valueCont] = value.getBytes();
								}
							}
							valueCont++;
						}

						// If the same attribute ID appears twice in one entry, the first
						// occurrence wins.
						if (!currentUserPropsValues.containsKey(attrName)){
							if (attrIsMultiple){
								currentUserPropsValues.put(attrName, items);
							} else {
								// A single-valued field keeps only the first value, in the order
								// the server returned them.
								currentUserPropsValues.put(attrName, items[0]);
							}
						}
					}
				}
			} else {
				// The entry is still stored, as an empty map. Callers treat an empty map as "no
				// user" and skip it.
				System.out.println("*** No attributes ***");
			}

			usersPropsMap.put("user" + numUsers, currentUserPropsValues);
		}

	    return usersPropsMap;
	}

	/**
	 * Recuperar el atributo dado por parámetro
	 * @param authContext
	 * @param username
	 * @param atributo
	 * @param multiple
	 * @return
	 * @throws NamingException
	 */
	private static Object recuperarAtributobyDisplayName(DirContext authContext, String username, String atributo, boolean multiple)throws NamingException {

		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The value is passed as a {0} filter argument. JNDI encodes it, so it needs no escaping
		// here. Only the first matching entry is used, and each call runs a new search.
		NamingEnumeration<?> searchResults = authContext.search(baseUsers, "(&("+ identificationField +"={0}))", new Object[]{username}, constraints);
		if (searchResults != null && searchResults.hasMoreElements()) {
			SearchResult searchResult = (SearchResult) searchResults.next();
			return recuperarAtributo(atributo, searchResult.getAttributes(), multiple);
		}

	    return null;
	}

	/**
	 * Recuperar valor de un atributo por número de identificación
	 * @param authContext
	 * @param userNumIdent
	 * @param atributo
	 * @param multiple
	 * @return
	 * @throws NamingException
	 */
	private static Object recuperarAtributobyNumIdentification(DirContext authContext, String userNumIdent, String atributo, boolean multiple)throws NamingException {

		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The lookup is keyed by numIdentificationField. That field must be set for
		// getInformationByNumIdentification.
		NamingEnumeration<?> searchResults = authContext.search(baseUsers, "(&("+ numIdentificationField +"={0}))", new Object[]{userNumIdent}, constraints);
		if (searchResults != null && searchResults.hasMoreElements()) {
			SearchResult searchResult = (SearchResult) searchResults.next();
			return recuperarAtributo(atributo, searchResult.getAttributes(), multiple);
		}

	    return null;
	}

	/**
	 * Recuperar el valor de un atributo por distinguished name
	 * @param authContext
	 * @param distinguishedName
	 * @param atributo
	 * @param multiple
	 * @return
	 * @throws NamingException
	 */
	private static Object recuperarAtributobyDistinguishedName(DirContext authContext, String distinguishedName, String atributo, boolean multiple)throws NamingException {

		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// This search runs against the group base rather than the user base.
		NamingEnumeration<?> searchResults = authContext.search(baseAlfGroups, "(&("+ distinguishedNameField +"={0}))", new Object[]{distinguishedName}, constraints);
		if (searchResults != null && searchResults.hasMoreElements()) {
			SearchResult searchResult = (SearchResult) searchResults.next();
			return recuperarAtributo(atributo, searchResult.getAttributes(), multiple);
		}

	    return null;
	}

	/**
	 * Recupera el valor de un atributo, o todos sus valores como String[] si es multiple
	 * @param attrName
	 * @param attributes
	 * @param multiple
	 * @return
	 * @throws NamingException
	 */
	private static Object recuperarAtributo(String attrName, Attributes attributes, boolean multiple) throws NamingException {

		if (attributes != null) {
			NamingEnumeration<?> enums = attributes.getAll();
			while (enums.hasMore()) {
				Attribute attribute = (Attribute)enums.next();
				if (attribute.getID().equals(attrName)) {
					// When multiple is true, all values are returned as a String[], which is empty
					// if the attribute has no values. Otherwise the first value is returned as is,
					// which can be a byte[].
					String[] items = new String[attribute.size()];
					int i = 0;
					NamingEnumeration<?> namingEnu = attribute.getAll();
					while (namingEnu.hasMore()) {
						Object item = namingEnu.next();
						if (!multiple){
							return item;
						} else {
							items[i] = (String)item;
							i++;
						}
					}
					return items;
				}
			}
		} else {
			System.out.println("*** No attributes ***");
		}

		// Returns null when the attribute is absent or the entry has no attributes.
		return null;
	}

}
