/*
 * Holds a logged-in user's identity as a java.security.Principal. The NIF is both the principal
 * name and the toString value, alongside first name, surname, account name, email and optional
 * roles, all set once through the constructors.
 */
package com.privivan.api.security;

import java.security.Principal;

/**
 * Principal del usuario logueado: el NIF como nombre y los datos del usuario recuperados del AD.
 *
 */
public class UserPrincipal implements Principal {

	/** NIF del usuario */
	private String name;
	private String nombre;
	private String apellido;
	private String username;
	private String email;
	/**
	 * Stays null when the five-argument constructor is used.
	 */
	private String[] roles;

	public UserPrincipal(String name, String nombre, String apellido, String username, String email) {
		this.name = name;
		this.nombre = nombre;
		this.apellido = apellido;
		this.username = username;
		this.email = email;
	}

	public UserPrincipal(String name, String nombre, String apellido, String username, String email, String[] roles) {
		// Chains to the five-argument constructor so the shared fields are assigned in one place.
		this(name, nombre, apellido, username, email);
		this.roles = roles;
	}

	public String getName() {
		return name;
	}

	public String getNombre() {
		return nombre;
	}

	public String getApellido() {
		return apellido;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Returns the field itself rather than a copy, so a caller can change the principal's roles;
	 * null unless built with roles.
	 */
	public String[] getRoles() {
		return roles;
	}

	@Override
	public String toString() {
		return name;
	}

}
