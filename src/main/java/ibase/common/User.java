package ibase.common;

import java.util.List;

/**
 * A user as kept in the users file; lastUpdate is the time in milliseconds of its last change.
 */
public class User {
	public String id;
	public String name;
	public String login;
	public List<String> emails;
	public List<String> roles;
	public String password;
	public long lastUpdate;
}
