/*
 * A checked exception that has only the default constructor and no message.
 */
package ibase.rest.api.authentication.v1;

public class NotFoundException extends Exception {
}
