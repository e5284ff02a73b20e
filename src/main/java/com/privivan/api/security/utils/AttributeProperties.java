package com.privivan.api.security.utils;

/**
 * Propiedades de un atributo contenido en el objeto HashMap<String, Object> 
 * que devuelve el login.
 * 
 * Permite indicar el tipo del atributo, por defecto si no se indica se utilizara 
 * el tipo STRING_TYPE y si ademas es un atributo multivaluado o no.
 *
 */
public class AttributeProperties 
{
	/**
	 * Identificador que marca el tipo del atributo. Puede tomar los siguientes 
	 * valores:
	 * 
	 * 		· OBJECT_TYPE	 -> 0 
	 * 		· STRING_TYPE	 -> 1
	 * 		· INTEGER_TYPE	 -> 2
	 * 		· BOOLEAN_TYPE	 -> 3
	 * 		· BYTEARRAY_TYPE -> 4
	 */
	public static final int OBJECT_TYPE = 0;
	public static final int STRING_TYPE = 1;
	public static final int INTEGER_TYPE = 2;	
	public static final int BOOLEAN_TYPE = 3;
	public static final int BYTEARRAY_TYPE = 4;
	
	/**
	 * Holds one of the *_TYPE codes (0 to 4). Neither the constructor nor setType checks the
	 * range, so any int is kept.
	 */
	private int type;
	
	/**
	 * Indica si el atributo es multivalado o no.
	 */
	private boolean isMultivalued;
	
	/**
	 * Constructor
	 * 
	 * @param isMultivalued
	 */
	public AttributeProperties(boolean isMultivalued)
	{
		// With no type given, the attribute is treated as a String.
		this.type = STRING_TYPE;
		
		this.isMultivalued = isMultivalued;
	}
	
	/**
	 * Constructor
	 * 
	 * @param type
	 * @param isMultivalued
	 */
	public AttributeProperties(int type, boolean isMultivalued)
	{
		this.type = type;
		
		this.isMultivalued = isMultivalued;
	}
	

	/**
	 * Permite retornar el identificador del tipo del atributo
	 * 
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * Permite indicar el tipo del objeto
	 * 
	 * @param type
	 */
	public void setType(int type) {
		// No validation is done; an unknown code is stored as is.
		this.type = type;
	}

	/**
	 * Permite conocer si un atributo es multuvalado o no
	 * 
	 * @return
	 */
	public boolean isMultivalued() {
		return isMultivalued;
	}
	
	/**
	 * Permite indicar si el atributo es multivaluado o no
	 * 
	 * @param isMultivalued
	 */
	public void setMultivalued(boolean isMultivalued) {
		this.isMultivalued = isMultivalued;
	}

}
