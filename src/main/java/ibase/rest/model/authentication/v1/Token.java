/*
 * Immutable answer body with the access token, the constant token type bearer, and the user id,
 * which is null for echoed sign-up tokens.
 */
package ibase.rest.model.authentication.v1;

public class Token {
  private final String accessToken;
  private final String userId;

  public Token(String accessToken, String userId) {
    this.accessToken = accessToken;
    this.userId = userId;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getTokenType() {
    return "bearer";
  }

  public String getUserId() {
    return userId;
  }
}
