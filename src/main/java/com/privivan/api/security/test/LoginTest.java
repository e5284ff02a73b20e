/*
 * Runs a manual check against an LDAP directory through LoginUtils. main logs a fixed user in,
 * prints the roles from the login result and walks the user's memberOf group DNs. For each group
 * whose name has the ALF_ prefix, other than ALF_SINCRO, it prints the members. It then lists the
 * users of one department. Every query is driven by an options map whose keys come from
 * LoginModuleConstants and whose values come from the static fields below. getUserAllGroups
 * resolves a user's groups and their parent groups, limited to an allowed list, through
 * getAllGroups and getGroups sharing one addedGroups list.
 */
package com.privivan.api.security.test;

import com.privivan.api.security.utils.LoginModuleConstants;
import com.privivan.api.security.utils.LoginUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.naming.NamingException;

/**
 * Keeps the directory settings as mutable static fields, so main and consultDepartamentUsers both
 * build their option maps from the same values.
 */
public class LoginTest
{	
	
	    
	 /**
	  * Atributos utilizados para el acceso al Active Directory
	  */
	
	 //USUARIO	 
	 protected static String USERNAME = "testuser";
	 //PASSWORD
	 protected static String PASSWORD="<password>";
	 
	 /**
	  * The URL can be overridden with a JVM system property whose key is the same "ldapURL" option
	  * name; the literal is only the fallback.
	  */
	 protected static String LDAP_URL = System.getProperty(LoginModuleConstants.OPTIONS_LDAP_URL, "ldap://10.5.10.10:389");
	    
	 /**
	  * Search root for user entries, stored under OPTIONS_BASE_USERS in both option maps.
	  */
	 protected static String BASE_USERS = "cn=users,dc=CORP,dc=EXAMPLE";
	 
	 /**
	  * Group search root; only main's map carries it, so the department query runs without it.
	  */
	 protected static String BASE_ALF_GROUPS = "ou=Grupos_Alfresco,dc=CORP,dc=EXAMPLE";
	 
	 protected static String OU = "";
	  
	 /**
	  * Query account credentials go under the generic username/password option keys, which
	  * getUserAllGroups later reads back to run its lookups.
	  */
	 protected static String ACCESS_USER = "ldapreader"; 
	
	 protected static String ACCESS_PASS = "<access-password>";
	 
	 protected static String MAIL= "mail";
	 
	 /**
	  * Name of the directory attribute whose values come back as the user's roles array.
	  */
	 protected static String ROLE_FIELD = "businessCategory";
	        
	 protected static String IDENTIFICATION_FIELD = "sAMAccountName";
 	        
	 protected static String MEMBER_OF_FIELD = "memberOf";
 		
	 protected static String MEMBER_FIELD = "member";
	    
	 protected static String DISTINGUISHED_NAME_FIELD = "distinguishedName";
		
	 	
	    
	    /**
	     * Order matters: login and group listing run inside one try, and the department listing
	     * runs after it, so a NamingException in the first part is printed and the department
	     * listing still runs.
	     */
	    public static void main(String args[])
	    {
	        // Keys are the LoginModuleConstants option names that LoginUtils looks up; a missing
	        // key reaches LoginUtils as null from Map.get.
	        Map<String, String> map = new HashMap<String, String>();
	        
            map.put(LoginModuleConstants.OPTIONS_BASE_USERS, BASE_USERS);
	        
            map.put(LoginModuleConstants.OPTIONS_BASE_ALG_GROUPS, BASE_ALF_GROUPS);
	            
            map.put(LoginModuleConstants.OPTIONS_OU, OU);
	        
            map.put(LoginModuleConstants.OPTIONS_LDAP_URL, LDAP_URL);
            
            map.put(LoginModuleConstants.OPTIONS_USERNAME, ACCESS_USER );
	        
            map.put(LoginModuleConstants.OPTIONS_PASSWORD, ACCESS_PASS);
    		
            map.put(LoginModuleConstants.OPTIONS_EMAIL_FIELD, MAIL);
                   
            map.put(LoginModuleConstants.OPTIONS_IDENTIFICATION_FIELD, IDENTIFICATION_FIELD);
            
            map.put(LoginModuleConstants.OPTIONS_ROL_FIELD, ROLE_FIELD);
    		
            map.put(LoginModuleConstants.OPTIONS_MEMBER_OF_FIELD, MEMBER_OF_FIELD);
    		
            map.put(LoginModuleConstants.OPTIONS_MEMBER_FIELD, MEMBER_FIELD);
    		
            map.put(LoginModuleConstants.OPTIONS_DISTINGUISHED_NAME_FIELD, DISTINGUISHED_NAME_FIELD);

 	        
            try 
            {

                /** LOGIN **/
               	HashMap<String, Object> result = LoginUtils.doLogin(USERNAME, PASSWORD, map);
            	System.out.println("Resultado:" + result);
            	
            	// Roles and groups are only printed when the login returned a result map.
            	if (result!= null)
            	{

                	/** ROLES USUARIO **/
                   	String[] roles = (String[]) result.get(LoginModuleConstants.PRINCIPAL_ROLES);
                                    
                   	for (String rol : roles)
                   	{
                    		System.out.println("Rol: " + rol);
                   	}
                            
                   	
                	/** GRUPOS DEL USUARIO **/
                	String[] memberOfList = (String[]) LoginUtils.getInformationByDisplayName(USERNAME, PASSWORD, USERNAME, map).get(LoginModuleConstants.PRINCIPAL_MEMBERS_OF);
                                     
                    
                    // Each entry is a group DN string such as CN=ALF_Arte,OU=Grupos_Alfresco,...
                    for (String memberOf : memberOfList)
                    {
                    	/**
                    	 * MEMBEROF -> "CN=ALF_Arte,OU=Grupos_Alfresco,..."
                    	 */
                        
                        int indexCN = memberOf.indexOf("=");
            			
            			int indexComa = memberOf.indexOf(",");
            					  					            			  				
            			// Takes the text between the first '=' and the first ','; for
            			// CN=ALF_Arte,OU=... that gives ALF_Arte.
            			String group = memberOf.substring(indexCN + 1, indexComa);
                	   
                	   
                	   // Only ALF_ groups are expanded, and ALF_SINCRO is skipped even though it
                	   // has the prefix.
                	   if (group.startsWith("ALF_") && !group.equals("ALF_SINCRO"))
                	   {	
                    	   System.out.println("Grupo: " + group + " (" + memberOf + ")");
                	   	
                    	/**
                    	 * MIEMBROS DEL GRUPO ALFRESCO
                    	 */                
                    	HashMap<String, Object> memberOfResult = LoginUtils.getInformationByDistinguisedName(USERNAME, PASSWORD, memberOf, map);
                    	
                    	// The group is looked up by its full DN, and its member attribute comes
                    	// back as an array of member DNs.
                    	String[] memberList = (String[]) memberOfResult.get(LoginModuleConstants.PRINCIPAL_MEMBERS);
                    	
                        
                        for (String miembro : memberList)
                        {    
                     	   System.out.println("\t* Member: " + miembro);
                        }
                    	}
                    	   
                    }
            	}

            }
            catch (NamingException e) 
            {
	            e.printStackTrace();
			}
            
            
            // USUARIOS DE LOS GRUPOS 
            TreeMap<String, String> nombresYDnisUsuariosMap =  new TreeMap<String, String>();
            // Both maps are TreeMaps keyed by full name, so iteration is alphabetical; the second
            // one receives users holding the test role.
            TreeMap<String, String> nombresYDnisUsuariosPruebaMap =  new TreeMap<String, String>();
    	    
    		//INFORMATICA
    	    consultDepartamentUsers(nombresYDnisUsuariosMap, nombresYDnisUsuariosPruebaMap, "dptSistemasInformacion", "Sistemas de Informaci\u00f3n");
    }
    
    
    
    
    /**
     * Returns the names of the groups in the allowed groups list that the user belongs to,
     * directly or through nested groups, each name at most once, in discovery order.
     */
    public static List<String> getUserAllGroups(Map<String, String>options, List<String> groups, String usuarioConsulta)
    	    throws NamingException
    {
    	// A null or empty user prints a message and returns null, which callers must tell apart
    	// from the empty list returned when the user has no matching groups.
    	if (usuarioConsulta!= null && !usuarioConsulta.isEmpty())
    	{
    	    	List<String> addedGroups = new ArrayList<String>();  	    	
    	    	
    	    	// Usuario que se usa para realizar la consulta
    	    	String ldapUser = options.get(LoginModuleConstants.OPTIONS_USERNAME);
    	    	
    	    	String password = options.get(LoginModuleConstants.OPTIONS_PASSWORD);
    	    	
    	    	
    	    	// Consultamos la informacion del usuario (memberOf)
    	    	HashMap<String, Object> userProperties = LoginUtils.getInformationByDisplayName(ldapUser, password, usuarioConsulta, options);
    	    	
    	    	
    	    		   	    	
    	    	// If the lookup finds nothing, addedGroups stays empty and the empty list is
    	    	// returned.
    	    	if (userProperties != null)
    	    	{
	    	    	String memberOf[] = (String[]) userProperties.get(LoginModuleConstants.PRINCIPAL_MEMBERS_OF);
	    	
	    	    	
	    	    	// Starts the recursion with the user's direct memberOf DNs.
	    	    	getAllGroups(ldapUser, password , options, groups, addedGroups, memberOf);
	    	    	
    	    	}
    	    	
    	    	return addedGroups;
    	    	    
    	}
    	else 
    	{
    		System.out.println("El usuario para realizar la consulta no ha sido indicado");
    		
    		return null;
    	}
    }
    
	    
	    /**
	     * Returns the memberOf values of the group itself, which are its parent groups.
	     */
	    private static String[] getGroups(String ldapUser, String password, Map<String, String> options,
	      List<String> groups, String groupDistinguishedName)
	      throws NamingException
	    {
	      HashMap<String, Object> groupProperties = LoginUtils.getInformationByDistinguisedName(ldapUser, password, groupDistinguishedName, options);
	      
	      
	      // A group's own memberOf values are the DNs of the groups it is nested in.
	      return (String[])groupProperties.get(LoginModuleConstants.PRINCIPAL_MEMBERS_OF);
	    }
	    
	    
	    /**
	     * Depth-first walk: each DN is reduced to its first RDN value, and only names listed in
	     * groups are followed upward into their parent groups.
	     */
	    private static void getAllGroups(String ldapUser, String password, Map<String, String> options,
	      List<String> groups, List<String> addedGroups, String[] result)
	      throws NamingException
	    {
	      if ((result != null) && (result.length > 0))
	      {
	        /** ENCONTRAR LOS GRUPOS ALFRESCO DEL USUARIOS**/
	        
	        for (String dn : result) 
	        {
	          int indexCN = dn.indexOf("=");
	          int indexComa = dn.indexOf(",");
	          
	          String group = dn.substring(indexCN + 1, indexComa);
	          
	          // The addedGroups check stops endless recursion when groups are nested in a cycle;
	          // with A in B and B in A, A is added, then B, and when A comes up again it is
	          // skipped.
	          if ((groups.contains(group)) && (!addedGroups.contains(group)))
	          {
	            addedGroups.add(group);
	            
	            // Marking the group before recursing is what makes the cycle guard work; a null or
	            // empty parent array ends this branch.
	            getAllGroups(ldapUser, password, options, groups, addedGroups, getGroups(ldapUser, password, options, groups, dn));
	          }
	        }
	      }
	    }
	    
		
		/*
		 * 
		 * OBTENER LOS USUARIOS DE UN DEPARTAMENTO
		 * 
		 */
	    private static void consultDepartamentUsers(TreeMap<String, String> nombresYDnisUsuariosMap, TreeMap<String, String> nombresYDnisUsuariosPruebaMap, String departamentoId, String departamentoDesc)
	    {
	    	 // This map sets only users root, OU, URL, credentials, role and email fields, so no
	    	 // group or member attributes are configured for the department query.
	    	 Map<String, String> map = new HashMap<String, String>();
		        
             map.put(LoginModuleConstants.OPTIONS_BASE_USERS, BASE_USERS);
		            
             map.put(LoginModuleConstants.OPTIONS_OU, OU);
		        
             map.put(LoginModuleConstants.OPTIONS_LDAP_URL, LDAP_URL);
             
             map.put(LoginModuleConstants.OPTIONS_USERNAME, ACCESS_USER );
 	        
             map.put(LoginModuleConstants.OPTIONS_PASSWORD, ACCESS_PASS);
     		     		
             map.put(LoginModuleConstants.OPTIONS_ROL_FIELD, ROLE_FIELD);
             
             map.put(LoginModuleConstants.OPTIONS_EMAIL_FIELD, MAIL);
             
	    	    try 
	    	    {
	    	    	System.out.println("-- " + departamentoDesc.toUpperCase() + " (" + departamentoId + ") --");
	    	    	
	    	    	// The result maps each user key to that user's property map, keyed by the
	    	    	// PRINCIPAL_* constants.
	    	    	HashMap<String, HashMap<String, Object>> usersInfo = LoginUtils.getDepartamentUsers(departamentoId, null ,map);
	    	    	
	    	    	if (usersInfo!=null && !usersInfo.isEmpty())
	    	    	{
	    	    		// Iterar usuarios del departamento
	    	    		Iterator<Entry<String, HashMap<String, Object>>> itUsers = usersInfo.entrySet().iterator();
	    	    		
	    	    		while (itUsers.hasNext())
	    	    		{
	    	    			Entry<String, HashMap<String, Object>> entryUser = itUsers.next();
	    	    			
	    	    			// Usuario (DN)
	    	    			String currentUser = entryUser.getKey();
	    	    			
	    	    			// Informacion del usuario
	    	    			HashMap<String, Object> currentUserInfo = entryUser.getValue();
	    	    			
	    	    			if (currentUserInfo!=null && !currentUserInfo.isEmpty())
	    	    			{
	    	    				// Iterar propiedades usuario
	    	    				Iterator<Entry<String, Object>> itUserInfo = currentUserInfo.entrySet().iterator();
	    	    				
	    	    				
	    	    				// Properties that are absent stay null, and string concatenation
	    	    				// then stores them as the text "null" in the map value.
	    	    				String nombreYApellidos = null;
	    	    				
	    	    				String dni = null;
	    	    				
	    	    				String email = null;
	    	    				
	    	    				boolean esUsuPruebas= false;
	    	    				
	    	    				
	    	    				while (itUserInfo.hasNext())
	    	    				{
	    	    					Entry<String, Object> entryUserInfo = itUserInfo.next();
	    	    					
	    	    					String propName = entryUserInfo.getKey();
	    	    					
	    	    					Object propValue = entryUserInfo.getValue();
	    	    					
	    	    					// PRINCIPAL_NAME holds the identification number stored as
	    	    					// dni; unrecognised properties are ignored.
	    	    					if (propName.equals(LoginModuleConstants.PRINCIPAL_NAME))
	    	    					{
	    	    						dni = (String) propValue;
	    	    					}
	    	    					else if (propName.equals(LoginModuleConstants.PRINCIPAL_NOMBRE))
	    	    					{
	    	    						nombreYApellidos = (String) propValue;
	    	    					}
	    	    					
	    	    					else if (propName.equals(LoginModuleConstants.PRINCIPAL_EMAIL))
	    	    					{
	    	    						email = (String) propValue;
	    	    					}
	    	    					
	    	    					else if (propName.equals(LoginModuleConstants.PRINCIPAL_ROLES))
	    	    					{
	    	    						String roles[] = (String[]) propValue;
	    	    						
	    	    						for (String rol : roles)
	    	    						{
	    	    							// A single "rolPruebas" value among the roles is
	    	    							// enough to route the user to the test map.
	    	    							if(rol.equals("rolPruebas"))
	    	    							{
	    	    								esUsuPruebas= true;
	    	    							}
	    	    						}
	    	    					}
	    	    				}
		    	    			
		    	    			// Users with the same full name overwrite each other, because
		    	    			// TreeMap.put replaces the value for an existing key.
		    	    			if (esUsuPruebas)
		    	    			{
			    	    			// Agregar usuario a mapDpt
			    	    			nombresYDnisUsuariosPruebaMap.put(nombreYApellidos, dni + "-" + email);
		    	    				
		    	    			}
		    	    			else
		    	    			{
			    	    			// Agregar usuario a mapDpt
			    	    			nombresYDnisUsuariosMap.put(nombreYApellidos, dni + "-" + email);
		    	    			
		    	    			}
		    	    			
		    	    			
	    	    			}
	    	    		}
	    	    		
		    	    	   		    	    		
		    	    	// Prints the non-test users in name order.
		    	    	Iterator <Entry<String, String>> itInfo = nombresYDnisUsuariosMap.entrySet().iterator();
		    	    		
		    	    	while (itInfo.hasNext())
		    	    	{
		    		    	Entry<String, String> entry = itInfo.next();
		    		    	
		    		    	
		    		    	// The value is dni + "-" + email, so the text after the first '-' is
		    		    	// printed; for "123-x@y" this prints x@y.
		    		    	System.out.println(entry.getKey() + " (" + entry.getValue().substring(entry.getValue().indexOf("-") + 1) + ")");
		    		    	
		    	    	}
		    	    	
		    	    
	    	    	}
	    	    	
	    	    	
	    	    	
	    	    }
	    	    catch (NamingException namingExcep)
	    	    {
	    	    	// A directory failure prints the stack trace and ends the listing without
	    	    	// output.
	    	    	namingExcep.printStackTrace();
	    	    }
	    }

}
