/*
 * Stand-in for the JDK 8 interface java.security.acl.Group, which later JDKs no longer ship.
 * PicketBox's SimpleGroup implements it and AbstractServerLoginModule.commit() calls it, so every
 * JVM that runs the login modules gets this class with -Xbootclasspath/a (see pom.xml and README).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

	boolean addMember(Principal user);

	boolean removeMember(Principal user);

	boolean isMember(Principal member);

	Enumeration<? extends Principal> members();
}
