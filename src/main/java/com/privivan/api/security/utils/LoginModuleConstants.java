package com.privivan.api.security.utils;

/**
 * Clase para el manejo de variables globales a utilizar por el LoginModule
 * 
 */
public class LoginModuleConstants 
{
	
	
	/********************************************************************/
	/*				 CONFIGURACION MODULO	 							*/
	/********************************************************************/
	/**
	 * Configuracion del Modulo de Login
	 */
	
	// URL de conexion a AD
	public static String OPTIONS_LDAP_URL = "ldapURL";
	
	// Usuario de conexion
	public static String OPTIONS_USERNAME = "username";
	
	// Password de conexcion
	public static String OPTIONS_PASSWORD = "password";
	
	// Raiz de busqueda de Usuarios
	public static String OPTIONS_BASE_USERS = "baseUsers";
	
	// Raiz de busqueda de los grupos Alfresco
	public static String OPTIONS_BASE_ALG_GROUPS = "baseAlfGroups";
	
	// Unidad organizativa de busqueda
	public static String OPTIONS_OU = "ou";

	// Campo en el AD con el que se identifica al usuario (Ej.: NIF)
	public static String OPTIONS_IDENTIFICATION_FIELD = "identificationField";
	
	// Campo con el rol al que pertenece el usuario en el AD
	public static String OPTIONS_ROL_FIELD = "rolField";
	
	// Campo con la informacion a nivel de aplicacion
	public static String APPLICATION_FIELD = "applicationField";
	
	// Campo con el certificado del usuario
	public static String OPTIONS_CERTIFICATE_FIELD = "certificateField";
		
	// Nombre de la aplicacion
	public static String APPLICATION_NAME = "applicationName";
	
	// Campo con el mail del usuario en el AD
	public static String OPTIONS_EMAIL_FIELD = "emailField";
	
	// Campo con los grupos de AD en los que se ecnuentra el usuario
	public static String OPTIONS_MEMBER_OF_FIELD = "memberOfField";
	
	// Campo con los miembros de un grupo de AD
	public static String OPTIONS_MEMBER_FIELD = "memberField";
	
	// Campo con el DNI del usuario (para provsion o memberOf)
	public static String OPTIONS_NUM_IDENTIFICATION_FIELD = "numIdentificationField";
	
	// Campo con el DN del usuario
	public static String OPTIONS_DISTINGUISHED_NAME_FIELD = "distinguishedNameField";
	
	// Guarda informacion que define el nombre seguido de los apellidos
	// Es equivalente a PRINCIPAL_NOMBRE pero nos vamos a permitir varias opciones
	public static String CAR_LICENSE =  "carLicense";
	
	// Guarda informacion que define el nombre
	public static String CN =  "cn";
	
	// Guarda informacion que define el de los apellidos
	public static String SN =  "sn";
	
	// Guarda informacion que define el nombre de pila
	public static String GIVEN_NAME =  "givenName";
	

	
	
	/********************************************************************/
	/*					GUARDADO EN PRINCIPAL							*/
	/********************************************************************/
	
	/**
	 * Valor del atributo con el Principal (el usuario que se logea)
	 */
	public static String PRINCIPAL = "principal";
	
	// Campo donde se guarda el NIF
	public static String PRINCIPAL_NAME = "principalName";
	
	// Nombre
	public static String PRINCIPAL_NOMBRE = "principalNombre";
	
	
	// Solo el nombre
	public static String PRINCIPAL_SOLO_NOMBRE = "principalSoloNombre";
	
	// Apellido
	public static String PRINCIPAL_APELLIDO = "principalApellido";
	
	
	// Username (Alias en el domino: login de usuario)
	public static String PRINCIPAL_USERNAME = "principalUsername";
	
	// Password
	public static String PRINCIPAL_PASSWORD = "principalPassword";
	
	// Email
	public static String PRINCIPAL_EMAIL = "principalEmail";
	
	// Roles
	public static String PRINCIPAL_ROLES = "roles";
	
	// List<String> con las applicaciones permitidas
	public static String PRINCIPAL_APPLICATIONS = "applications";

	// Grupos de los que el usuario es miembro member
	public static String PRINCIPAL_MEMBERS_OF = "memberOfList";
	
	// Miembros pertenecientes a un grupo
	public static String PRINCIPAL_MEMBERS = "memberList";
	
	// Certificado
	public static String PRINCIPAL_CERTIFICATE = "certificate";

}
